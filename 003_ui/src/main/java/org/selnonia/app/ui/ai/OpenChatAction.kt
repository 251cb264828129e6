package org.selnonia.app.ui.ai

import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.ui.main.Route

/** Opens the chat by routing to its conversation. */
internal class OpenChatAction(
    private val onOpen: (Route) -> Unit,
    private val chat: AiChat,
) : () -> Unit {
    override operator fun invoke() {
        // Each call builds a new route from the chat captured at construction.
        onOpen(Route.AiConversation(chat))
    }
}

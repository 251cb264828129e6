/*
 * Callback that passes onOpen a chat route for the room given at construction.
 */
package org.selnonia.app.ui.chat

import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.main.Route

internal class OpenChatAction(
    private val onOpen: (Route) -> Unit,
    private val room: ChatRoom,
) : () -> Unit {
    override fun invoke() {
        onOpen(Route.Chat(room))
    }
}

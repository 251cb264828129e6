/*
 * A no-argument callback bound to one chat, which hands that chat and the shared deleting state to
 * setDeleting.
 */
package org.selnonia.app.ui.ai

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.ai.AiChat

/** Marks the chat as pending deletion. */
internal class DeleteChatAction(
    private val chat: AiChat,
    private val deleting: MutableState<AiChat?>,
) : () -> Unit {
    override operator fun invoke() {
        setDeleting(deleting, chat)
    }
}

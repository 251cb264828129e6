/*
 * A suspend callback that asks the model's ai service to delete one chat by id. On success it
 * removes that chat from the shared list; on failure it stores a user-facing message in the error
 * state.
 */
package org.selnonia.app.ui.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** Deletes a chat then drops it locally, or publishes the failure message. */
internal class DeleteChatCoroutine(
    private val model: AppModel,
    private val target: AiChat,
    private val chats: MutableState<List<AiChat>>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The first onFailure runs before the later handlers, so if it throws, neither the list
        // update nor the error message happens.
        runCatching { model.ai.delete(target.id) }
            .onFailure { it.rethrowIfCancelled() }
            .onSuccess {
                // Filtering by id drops every entry with the target's id, so duplicates go too. A
                // list without that id is set again with the same contents.
                setChats(chats, getChats(chats).filterNot { it.id == target.id })
            }
            .onFailure { setError(error, it.userMessage()) }
    }
}

/*
 * No-argument callback that forwards to the shared loadOlder function. It passes the captured
 * scope, cursor, loading flag, model, room, message list, has-more flag and error state, so a
 * caller can trigger loading without holding those state references.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

internal class LoadOlderAction(
    private val scope: CoroutineScope,
    private val cursorState: MutableState<Long?>,
    private val loadingOlderState: MutableState<Boolean>,
    private val model: AppModel,
    private val room: ChatRoom,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val hasMoreState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        loadOlder(scope, cursorState, loadingOlderState, model, room, messagesState, hasMoreState, errorState)
    }
}

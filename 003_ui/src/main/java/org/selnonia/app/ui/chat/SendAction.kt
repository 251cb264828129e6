/*
 * No-argument callback that calls the shared send function with the same nine values that
 * EnterKeySendHandler passes. All state lives in the caller's MutableState and SnapshotStateMap
 * holders, and this class only forwards them.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

internal class SendAction(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val draftState: MutableState<String>,
    private val model: AppModel,
    private val room: ChatRoom,
    private val lastRead: SnapshotStateMap<Long, Long>,
    private val me: Long,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        send(scope, sendingState, draftState, model, room, lastRead, me, messagesState, errorState)
    }
}

/*
 * Key-event handler for the message input. On a plain Enter key-down it calls the shared send
 * function with the same nine values that SendAction forwards, so both routes take one send path,
 * and it returns true to mark the event as consumed.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

internal class EnterKeySendHandler(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val draftState: MutableState<String>,
    private val model: AppModel,
    private val room: ChatRoom,
    private val lastRead: SnapshotStateMap<Long, Long>,
    private val me: Long,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val errorState: MutableState<String?>
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Enter(Shift 아님) = 전송.
        if (ev.key == Key.Enter && ev.type == KeyEventType.KeyDown && !ev.isShiftPressed) {
            send(scope, sendingState, draftState, model, room, lastRead, me, messagesState, errorState)
            return true
        }
        return false
    }
}

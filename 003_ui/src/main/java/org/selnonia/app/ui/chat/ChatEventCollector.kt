/*
 * Turns each incoming socket event into a chat event for one room and applies it to the shared
 * Compose state the chat screen reads: the message list, the deleted-id set, the typing name and
 * the per-account read marks. Events for other rooms are dropped. New messages and typing events
 * also start coroutines on the supplied scope. typingClear holds the pending clear job across
 * calls so that it can be replaced.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.selnonia.app.shared.chat.ChatEvent
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.ui.AppModel

/** The per-chat socket-event collector: applies message/receipt/typing events live. */
internal class ChatEventCollector(
    private val scope: CoroutineScope,
    private val lastRead: SnapshotStateMap<Long, Long>,
    private val me: Long,
    private val room: ChatRoom,
    private val messages: MutableState<List<ChatMessage>>,
    private val typingName: MutableState<String?>,
    private val model: AppModel,
    private val deletedIds: MutableState<Set<Long>>,
    private val typingClear: MutableState<Job?>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Socket events that ChatEvent.from maps to null are not chat events and are skipped
        // silently.
        val event = ChatEvent.from(value) ?: return
        if (event.roomId != room.id) return
        when (event) {
            is ChatEvent.Message -> {
                val msg = event.message
                append(room, messages, msg)
                // Record the sender's high-water mark immediately.
                msg.senderAccountId?.let { lastRead[it] = maxOf(lastRead[it] ?: 0L, msg.id) }
                // Any new message hides the typing indicator at once, without waiting for the
                // timer.
                typingName.value = null
                // Mark the room read.
                scope.launch { markRead(lastRead, me, messages, model, room) }
            }
            is ChatEvent.Edited ->
                messages.value = messages.value.map { if (it.id == event.message.id) event.message else it }
            is ChatEvent.Deleted -> deletedIds.value = deletedIds.value + event.messageId
            is ChatEvent.Read -> {
                // maxOf keeps each read mark from moving backwards: if 42 is stored, a late
                // receipt for 40 leaves 42.
                lastRead[event.accountId] = maxOf(lastRead[event.accountId] ?: 0L, event.messageId)
            }
            is ChatEvent.Typing -> if (event.accountId != me) {
                typingName.value = event.name
                // Cancelling the previous job makes each typing event restart the timer: events at
                // 0s and 3s clear the name at 8s, not 5s.
                typingClear.value?.cancel()
                typingClear.value = scope.launch {
                    delay(5000L)
                    typingName.value = null
                }
            }
            is ChatEvent.RoomChanged -> Unit
        }
    }
}

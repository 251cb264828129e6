/*
 * Keeps the Compose chat room list current from socket events. A permission event, a message for
 * an unknown room or a room change triggers a full reload through loadRooms, while a message for a
 * listed room is patched in place and moved up.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.selnonia.app.shared.chat.ChatEvent
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.ui.AppModel

internal class MessengerEventCollector(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val rooms: MutableState<List<ChatRoom>>,
    private val error: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        if (value.type == "permission") {
            scope.launch { loadRooms(model, rooms, error, loaded) }
            return
        }
        val event = ChatEvent.from(value) ?: return
        val index = rooms.value.indexOfFirst { it.id == event.roomId }
        // A room missing from the list cannot be patched, so the whole list is reloaded instead.
        if (index < 0) {
            scope.launch { loadRooms(model, rooms, error, loaded) }
            return
        }
        when (event) {
            is ChatEvent.Message -> {
                val current = rooms.value[index]
                val openChatRoomId = model.openChatRoomId
                val open = openChatRoomId != null && openChatRoomId == current.id
                // The open room's unread count resets to zero, and any other room's count grows by
                // one.
                val updated = current.withLast(
                    event.message,
                    if (open) 0L else current.unreadCount + 1L,
                )
                rooms.value = rooms.value.toMutableList().apply {
                    removeAt(index)
                    // Pinned rooms go to the very top, others right after the pinned block.
                    val first = indexOfFirst { !it.pinned }.takeIf { it >= 0 } ?: size
                    // Example: with [P1, P2, A, B], where only P1 and P2 are pinned, a message for
                    // B removes it, finds the first unpinned index 2 and gives [P1, P2, B, A].
                    add(if (updated.pinned) 0 else first, updated)
                }
            }
            is ChatEvent.RoomChanged -> scope.launch { loadRooms(model, rooms, error, loaded) }
            else -> Unit
        }
    }
}

/*
 * Suspending retry handler that reloads the chat room list through loadRooms. It writes into the
 * same rooms, error and loaded states that the socket event collector updates.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

internal class ReloadOnRetry(
    private val model: AppModel,
    private val rooms: MutableState<List<ChatRoom>>,
    private val error: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        loadRooms(model, rooms, error, loaded)
    }
}

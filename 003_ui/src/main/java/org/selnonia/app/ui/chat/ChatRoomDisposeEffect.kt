/*
 * Cleans up when the chat room's effect is disposed: it cancels any stored typing-clear job, then
 * releases shared room state.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel

class ChatRoomDisposeEffect(
    private val model: AppModel,
    private val room: ChatRoom,
    private val typingClearState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // The ?. skips cancelling when no job is stored.
        typingClearState.value?.cancel()
        // 열려 있던 방이 이 방이면 openChatRoomId와 presence를 해제한다.
        if (model.openChatRoomId == room.id) {
            model.openChatRoomId = null
            model.presence(null)
        }
    }
}

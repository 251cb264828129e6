/*
 * Loads a chat room by id and shows its screen, with a spinner while the lookup runs and an empty
 * state when the room is absent or the lookup fails.
 */
package org.selnonia.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled

@Composable
fun ChatRoomLoader(model: AppModel, roomId: Long, onBack: () -> Unit) {
    var room by remember { mutableStateOf<ChatRoom?>(null) }
    var missing by remember { mutableStateOf(false) }
    // The lookup reruns when roomId changes. Cancellation is rethrown so it can end with the
    // composition, while a null result or any other failure sets missing.
    LaunchedEffect(roomId) { runCatching { model.chat.room(roomId) }.onFailure { rethrowIfCancelled(it) }.onSuccess { if (it == null) missing = true else room = it }.onFailure { missing = true } }
    // The local copy allows a smart cast, since a delegated state var cannot be smart cast.
    val current = room
    // Returning here skips the loading scaffold once the room has loaded.
    if (current != null) { ChatRoomScreen(model, current, onBack); return }
    ScreenScaffold("대화", onBack) {
        if (missing) EmptyState("대화방을 열 수 없어요", Icons.Filled.Info, "나갔거나 없는 방이에요.")
        else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

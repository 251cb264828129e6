package org.selnonia.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

/** 메신저 탭 — 대화방 목록. */
@Composable
fun MessengerScreen(
    model: AppModel,
    picker: @Composable () -> Unit,
    onOpen: (Route) -> Unit,
) {
    var rooms by remember { mutableStateOf<List<ChatRoom>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showContacts by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { loadRooms(model, { rooms = it }, { error = it }, { loaded = it }) }

    // 실시간 미리보기 — 채팅 메시지 수신 시 방 목록 새로고침
    LaunchedEffect(Unit) {
        model.socketEvents.collect { event ->
            if (event is SocketEvent.ChatMessage) {
                // Launching a child keeps collection running while the room list reloads, so later
                // events are not held up.
                launch { loadRooms(model, { rooms = it }, { error = it }, { loaded = it }) }
            }
        }
    }

    ScreenScaffold(
        title = "메신저",
        trailing = {
            IconButton(onClick = { scope.launch { loadRooms(model, { rooms = it }, { error = it }, { loaded = it }) } }) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
            IconButton(onClick = { showContacts = true }) { NewChatIcon() }
        },
        picker = picker,
    ) {
        when {
            // Shown only until the first load finishes, because later reloads never set loaded
            // back to false.
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // With an error and no rooms, the list branch shows just the error line.
            rooms.isEmpty() && error == null -> EmptyState(
                title = "대화가 없어요",
                systemImage = Icons.Filled.Email,
                description = "오른쪽 위 단추로 대화를 시작해 보세요.",
            )
            else -> CenteredList(spacing = 0.dp) {
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
                // Keying by id keeps each row's state when a reload reorders rooms.
                items(rooms, key = { it.id }) { room -> ChatRoomItem(room, model, onOpen) }
            }
        }
    }

    if (showContacts) {
        // 연락처를 고르면 해당 대화방을 연다.
        ContactSearchDialog(
            model = model,
            onDismiss = { showContacts = false },
            onStarted = { partner -> showContacts = false; onOpen(Route.Chat(partner)) },
        )
    }
}

private suspend fun loadRooms(
    model: AppModel,
    set: (List<ChatRoom>) -> Unit,
    setError: (String?) -> Unit,
    setLoaded: (Boolean) -> Unit,
) {
    try {
        set(model.chat.rooms(0, 50))
        // A successful reload clears an error left by an earlier attempt.
        setError(null)
    } catch (e: Throwable) {
        // Catching Throwable also catches coroutine cancellation, so rethrowIfCancelled runs
        // before anything becomes an error message.
        rethrowIfCancelled(e)
        // On failure, the rooms already shown stay in place and the message appears above them.
        setError(userMessage(e))
    }
    // Runs after both success and failure, so the spinner ends even when the first load fails.
    setLoaded(true)
}

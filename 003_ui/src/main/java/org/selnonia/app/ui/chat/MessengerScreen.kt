/*
 * Shows the messenger tab's list of chat rooms, with a refresh button and a contact picker for
 * starting a new chat. The room list, loaded flag and error message sit in three remembered
 * states. The first load, the socket-event collector and the refresh button all receive these same
 * states. The body renders from them, and choosing a room or a contact passes a route to onOpen.
 */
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
import androidx.compose.runtime.MutableState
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
    // The raw MutableState objects are kept, not only the delegates below, so that loadRooms and
    // the helper objects can write to them.
    val roomsState = remember { mutableStateOf<List<ChatRoom>>(emptyList()) }
    val loadedState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val rooms by roomsState
    val loaded by loadedState
    val error by errorState
    var showContacts by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { loadRooms(model, roomsState, errorState, loadedState) }

    // 실시간 미리보기 — 채팅 메시지 수신 시 방 목록 갱신(chat.room·permission은 다시 읽기)
    LaunchedEffect(Unit) {
        // collect suspends for as long as the effect lives and is cancelled when the screen leaves
        // composition; the effect's own scope is passed in as this.
        model.socketEvents.collect(MessengerEventCollector(this, model, roomsState, errorState, loadedState))
    }

    ScreenScaffold(
        title = "메신저",
        actions = {
            IconButton(onClick = { scope.launch(block = ReloadOnRetry(model, roomsState, errorState, loadedState)) }) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
            IconButton(onClick = { showContacts = true }) { newChatIcon() }
        },
        tabPicker = picker,
    ) {
        // The order matters: a spinner shows until the first load ends, and the empty state shows
        // only without an error. So a failed first load with no rooms renders a list holding just
        // the error line.
        when {
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            rooms.isEmpty() && error == null -> EmptyState(
                title = "대화가 없어요",
                icon = Icons.Filled.Email,
                description = "오른쪽 위 단추로 대화를 시작해 보세요.",
            )
            else -> CenteredList(spacing = 0.dp) {
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
                // Rows are keyed by room id, and a null accountId is passed as 0L.
                items(rooms, key = { it.id }) { room -> ChatRoomRow(room, model.accountId ?: 0L, OpenChatAction(onOpen, room)) }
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

/**
 * Replaces the list and clears the error on success. On failure it keeps the previous list and
 * stores a readable message.
 */
internal suspend fun loadRooms(
    model: AppModel,
    rooms: MutableState<List<ChatRoom>>,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    try {
        rooms.value = model.chat.rooms(0, 50)
        error.value = null
    } catch (e: Throwable) {
        // A cancellation is rethrown here, so loaded is not set for a cancelled load.
        rethrowIfCancelled(e)
        error.value = userMessage(e)
    }
    // Set after both success and failure, which ends the spinner either way.
    loaded.value = true
}

/*
 * Shows the user's AI chat list with refresh and new-chat actions and a delete confirmation
 * dialog. The screen keeps its state in five remembered MutableState holders. It passes the
 * holders themselves, not their values, to loadChats and to the refresh and delete helpers, so
 * those writes reach what the composable reads through delegates. Loading starts from a
 * LaunchedEffect keyed on the ai.chat check and can be repeated from the refresh button. Deleting
 * takes two steps: each row gets the pending-delete holder, and the dialog shown while that holder
 * is non-null launches the actual deletion.
 */
package org.selnonia.app.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

/** 내 AI 대화 목록 + 삭제 확인 대화상자.
 *  빈 상태에서 첫 대화 만들기 → AiConversation(null). ai.chat 미보유 또는 402 응답 → "AI 대화를 쓸 수 없는 계정이에요".
 *  상단 액션으로 목록 새로고침 가능. */
@Composable
fun AiHomeScreen(model: AppModel, onOpen: (Route) -> Unit) {
    val scope = rememberCoroutineScope()
    // 상태 객체는 loadChats·삭제 동작에 그대로 넘기고, 화면에서는 위임으로 읽는다.
    val chatsState = remember { mutableStateOf<List<AiChat>>(emptyList()) }
    // Starts true so the unavailable message is not shown before any response; loadChats sets it
    // false on a 402 or when the response reports it.
    val availableState = remember { mutableStateOf(true) }
    // Stays false until the first load attempt ends, so the "no chats" state cannot appear before
    // data arrives.
    val loadedState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Holds the chat awaiting confirmation; null means no dialog is shown.
    val deletingState = remember { mutableStateOf<AiChat?>(null) }
    val chats by chatsState
    val available by availableState
    val loaded by loadedState
    val error by errorState
    var deleting by deletingState

    // Read on every recomposition, and used as the effect key, so a change in this value cancels
    // any running initial load and starts the effect again.
    val allowed = model.has("ai.chat")

    LaunchedEffect(allowed) { if (allowed) loadChats(model, chatsState, availableState, errorState, loadedState) }

    ScreenScaffold(
        title = "챗봇",
        actions = {
            if (allowed && available) {
                // Runs in the screen's remembered scope rather than the effect, so repeated taps
                // can start overlapping loads that each write the same holders.
                IconButton(onClick = { scope.launch(block = LoadChatsLambda(model, chatsState, availableState, errorState, loadedState)) }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "새로고침")
                }
                IconButton(onClick = { onOpen(Route.AiConversation(null)) }) {
                    Icon(Icons.Filled.Add, contentDescription = "새 대화")
                }
            }
        },
    ) {
        // Branches are tried in order. For example, with access, loaded true and an empty list, a
        // null error gives the empty state with the create button. A non-null error falls through
        // to the list branch and shows only the error text.
        when {
            model.features == null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            !allowed || !available -> {
                EmptyState(
                    icon = Icons.Filled.Face,
                    title = "AI 대화를 쓸 수 없는 계정이에요",
                    description = "지금 이용 중인 플랜에는 AI 대화가 들어 있지 않아요.",
                )
            }
            loaded && chats.isEmpty() && error == null -> {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    EmptyState(
                        icon = Icons.Filled.Face,
                        title = "대화가 없어요",
                        description = "궁금한 것을 물어보세요.",
                    )
                    Button(onClick = { onOpen(Route.AiConversation(null)) }) { Text("첫 대화 만들기") }
                }
            }
            else -> CenteredList(spacing = 0.dp) {
                // The error is the first list item. Because the list is replaced only on success,
                // a failed refresh leaves the previous chats visible below it.
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
                itemsIndexed(chats, key = { _, c -> c.id }) { index, chat ->
                    AiChatItem(index, chat, onOpen, onDelete = DeleteChatAction(chat, deletingState))
                }
            }
        }
    }

    // The pending value is cleared before launching so the dialog closes at once, while target
    // keeps the chat for the coroutine.
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("이 대화를 삭제할까요? 되돌릴 수 없어요.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch(block = DeleteChatCoroutine(model, target, chatsState, errorState))
                }) { Text("삭제", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("취소") } },
        )
    }
}

internal suspend fun loadChats(
    model: AppModel,
    chats: MutableState<List<AiChat>>,
    available: MutableState<Boolean>,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    // The first onFailure sees the failure before it becomes screen state. On success, the list
    // and availability are replaced and the error is cleared.
    runCatching { model.ai.chats(0, 50) }
        .onFailure { it.rethrowIfCancelled() }
        .onSuccess { setChats(chats, it.list); available.value = it.available; setError(error, null) }
        .onFailure {
            // A 402 marks the account unavailable without an error message. Any other failure
            // keeps the old list and sets the message.
            if (it is ApiException && it.status == 402) available.value = false
            else setError(error, it.userMessage())
        }
    // Reached after success or a handled failure, so a failed first load still counts as loaded.
    loaded.value = true
}

/**
 * Single-field accessors over the holders; loadChats uses the setters to write the list and error.
 */
internal fun getChats(chats: MutableState<List<AiChat>>): List<AiChat> = chats.value

internal fun setChats(chats: MutableState<List<AiChat>>, value: List<AiChat>) { chats.value = value }

internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun setDeleting(deleting: MutableState<AiChat?>, value: AiChat?) { deleting.value = value }

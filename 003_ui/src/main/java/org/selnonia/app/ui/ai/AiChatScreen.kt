/*
 * Shows one AI chat conversation: it loads earlier messages when opened on an existing chat, sends
 * a typed question, and renders the streamed reply as it grows. Compose state holds the chat, the
 * finished lines, the in-progress answer, the answering flag, the open stream handle, the draft
 * and a notice. ask creates the chat on the first question, appends the question and opens a
 * stream; stream events grow the answer or call finish, which moves the answer into the list. stop
 * and leaving the screen both cancel the stream.
 */
package org.selnonia.app.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.selnonia.app.shared.Watcher
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.shared.ai.AiStreamEvent
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.activity.Warning
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 채팅 한 줄 — 사용자 질문 또는 AI 답변. */
data class AiLine(val id: String, val text: String, val fromUser: Boolean)

/**
 * 채팅 상세.
 *
 * 대화 흐름: 첫 질문 전엔 채팅방을 만들지 않는다. 보내면 채팅이 생기고 스트림으로 오는 답변 조각이
 * 이어 붙는다. 한도 402는 안내 한 줄로 보여 준다.
 */
@Composable
fun AiChatScreen(model: AppModel, initial: AiChat?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var chat by remember { mutableStateOf(initial) }
    var messages by remember { mutableStateOf<List<AiLine>>(emptyList()) }
    /// 스트리밍 중인 답변 — 완료되면 messages로 승격하고 이 칸을 비운다.
    var answer by remember { mutableStateOf("") }
    var answering by remember { mutableStateOf(false) }
    var stream by remember { mutableStateOf<Watcher?>(null) }
    var draft by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // 기존 채팅이면 이전 메시지를 불러온다.
    LaunchedEffect(Unit) {
        // A new chat (initial is null) has nothing to load, so the effect ends here.
        val current = initial ?: return@LaunchedEffect
        // Cancellation is rethrown before the notice is set, so leaving the screen mid-load shows
        // no error. Loaded ids get an "m" prefix, which keeps them apart from the local "q" and
        // "a" ids used as list keys.
        runCatching { model.ai.detail(current.id) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { d ->
                messages = d.messages.map { AiLine("m${it.id}", it.content.orEmpty(), it.fromUser) }
            }.onFailure { notice = userMessage(it) }
    }
    // 화면을 벗어나면 스트림을 끊는다.
    DisposableEffect(Unit) { onDispose { stream?.cancel() } }
    /**
     * The key changes when a line is added or when the answer length crosses a multiple of 40, so
     * the list scrolls about every 40 characters rather than on every token. For example, growing
     * from 39 to 41 characters moves the key from 0 to 1.
     */
    LaunchedEffect(messages.size, answer.length / 40) {
        // The item count includes the greeting, the streaming answer and the notice, so the last
        // index is whatever is currently at the bottom.
        val count = listState.layoutInfo.totalItemsCount
        if (count > 0) {
            listState.scrollToItem(count - 1)
        }
    }

    fun finish() {
        // A finished answer is kept only if it has text. An answer cancelled before any token
        // leaves no empty bubble.
        if (answer.isNotEmpty()) messages = messages + AiLine("a${Clock.System.now().toEpochMilliseconds()}", answer, fromUser = false)
        answer = ""
        // Clearing answering re-enables the text field and swaps the stop button back to send.
        answering = false
        stream = null
    }

    fun ask() {
        val question = draft.trim()
        // This blocks blank drafts and any second send while a reply is pending.
        if (question.isEmpty() || answering) return
        notice = null
        // Set before the launch, so a second Enter or tap while the chat is being created is
        // rejected above.
        answering = true
        scope.launch {
            // 첫 질문에서만 채팅방을 만든다.
            val current = chat ?: runCatching { model.ai.create() }
                .onFailure { rethrowIfCancelled(it) }
                .onFailure { error ->
                    answering = false
                    // A 402 on creation shows the same text as a limit block in the stream.
                    // answering is reset and the draft is kept, so the user can retry.
                    notice = if ((error as? ApiException)?.status == 402) AiStreamEvent.Blocked(false).message else userMessage(error)
                }
                .getOrNull()?.also { chat = it } ?: return@launch
            // The draft is cleared only once a chat exists, so a failed creation does not lose the
            // typed question.
            draft = ""
            messages = messages + AiLine("q${Clock.System.now().toEpochMilliseconds()}", question, fromUser = true)
            answer = ""
            answering = true
            // The returned handle is stored so that stop and the dispose effect can cancel it.
            // Each event updates Compose state, which redraws the growing bubble.
            stream = model.ai.ask(current.id, question) { event ->
                when (event) {
                    is AiStreamEvent.Delta -> answer += event.text
                    is AiStreamEvent.Done -> {
                        finish()
                        // finish runs first, then the title is replaced only if Done carries one.
                        // A null title leaves the chat unchanged.
                        event.chatTitle?.let { chat = current.copy(title = it) } // 완료 시 받은 제목으로 바꾼다
                    }
                    is AiStreamEvent.Blocked -> { finish(); notice = event.message }
                    is AiStreamEvent.Failed -> { finish(); notice = event.message }
                    is AiStreamEvent.Question -> Unit // 무시한다
                }
            }
        }
    }

    fun stop() {
        // The stream is cancelled before finish, so no further deltas arrive. Whatever partial
        // answer exists is kept as a message.
        stream?.cancel()
        finish()
    }

    ScreenScaffold(
        title = chat?.displayTitle ?: "새 대화",
        onBack = onBack,
        bottomBar = {
            // 입력창 — Enter로 보낸다.
            Surface(tonalElevation = 3.dp) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    Row(
                        Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it },
                            placeholder = { Text("질문을 적어 주세요") },
                            modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                                    // Plain Enter sends and consumes the key. Shift+Enter returns
                                    // false below, so the field inserts a newline.
                                    ask()
                                    true
                                } else {
                                    false
                                }
                            },
                            maxLines = 6,
                            enabled = !answering,
                        )
                        if (answering) {
                            // While answering, the stop button replaces send.
                            IconButton(onClick = ::stop) { Icon(Icons.Default.Close, contentDescription = "중단") }
                        } else {
                            // Send is disabled for a blank draft. ask also trims the draft, so
                            // whitespace-only input is never sent.
                            IconButton(onClick = ::ask, enabled = draft.isNotBlank()) {
                                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "보내기")
                            }
                        }
                    }
                }
            }
        },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            LazyColumn(
                Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The greeting is always the first item and is never stored in messages.
                item { AiBubble("무엇이든 물어보세요.", fromUser = false) }
                items(messages, key = { it.id }) { AiBubble(it.text, it.fromUser) }
                // 스트리밍 중인 답변 — 토큰이 붙는 대로 자란다.
                if (answering) item(key = "answer") { AiBubble(answer.ifEmpty { "생각하는 중…" }, fromUser = false) }
                // The notice is placed after the streaming answer, so errors appear at the bottom
                // where auto-scroll lands.
                notice?.let { item { Column { Text(it, color = Warning, style = MaterialTheme.typography.bodySmall) } } }
            }
        }
    }
}

package org.selnonia.app.ui.chat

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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.SafetyActions
import org.selnonia.app.ui.common.SafetyHost
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 입력 중 신호를 다시 보내기까지의 간격. */
private const val TYPING_INTERVAL_MS = 3_000L

/**
 * 대화방. 처음엔 최근 메시지 한 페이지를 읽고, 맨 위에 닿으면 이전 페이지를 앞에 붙인다.
 * 열려 있는 동안 [AppModel.openChatRoomId]와 presence로 이 방을 보고 있음을 알리고,
 * 소켓 이벤트(새 메시지·수정·삭제·읽음·입력 중)를 바로 반영한다.
 */
@Composable
fun ChatRoomScreen(model: AppModel, room: ChatRoom, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val me = model.accountId ?: 0L
    val safety = remember { SafetyActions(scope) }
    // 아래 *Action 도우미들이 상태를 직접 받으므로 상태 객체로 둔다.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val cursor = remember { mutableStateOf<Long?>(null) }
    val hasMore = remember { mutableStateOf(true) }
    val loadingOlder = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val deletedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val typingName = remember { mutableStateOf<String?>(null) }
    val typingClear = remember { mutableStateOf<Job?>(null) }
    val blocked = remember { mutableStateOf(false) }
    // 참여자별로 읽은 마지막 메시지 id. 메시지마다 안 읽은 수를 여기서 센다.
    val lastRead = remember {
        mutableStateMapOf<Long, Long>().apply {
            room.participants.forEach { p -> p.lastReadMessageId?.let { put(p.accountId, it) } }
        }
    }
    var scrolled by remember { mutableStateOf(false) }
    var lastTyping by remember { mutableLongStateOf(0L) }
    val listState = rememberLazyListState()

    val sendAction = remember { SendAction(scope, sending, draft, model, room, lastRead, me, messages, error) }
    val enterToSend = remember { EnterKeySendHandler(scope, sending, draft, model, room, lastRead, me, messages, error) }
    val loadOlderAction = remember { LoadOlderAction(scope, cursor, loadingOlder, model, room, messages, hasMore, error) }
    // 1:1 방의 상대. 신고·차단 메뉴는 상대가 있을 때만 보인다.
    val other = if (room.isDirect) room.participants.firstOrNull { it.accountId != me } else null

    // 이 방을 보는 동안 이 방 알림은 배너로 띄우지 않는다. 떠나면 ChatRoomDisposeEffect가 되돌린다.
    DisposableEffect(room.id) {
        model.openChatRoomId = room.id
        model.presence("/message?room=${room.id}")
        ChatRoomDisposeEffect(model, room, typingClear)
    }
    LaunchedEffect(room.id) {
        model.socketEvents.collect(ChatEventCollector(this, lastRead, me, room, messages, typingName, model, deletedIds, typingClear))
    }
    // 커서 없이 부르면 가장 최근 페이지를 읽는다.
    LaunchedEffect(room.id) { loadOlderAction() }
    // 끝에 메시지가 붙으면 맨 아래로 내리고 읽음 처리한다. 앞에 붙는 이전 페이지로는 바뀌지 않는다.
    val lastId = messages.value.lastOrNull()?.id
    LaunchedEffect(lastId) {
        if (lastId == null) return@LaunchedEffect
        listState.scrollToItem(messages.value.lastIndex)
        scrolled = true
        markRead(lastRead, me, messages, model, room)
    }
    // 맨 위에 닿으면 이전 메시지를 더 읽는다. 첫 페이지를 맨 아래로 내린 뒤부터.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    LaunchedEffect(atTop, scrolled) { if (atTop && scrolled) loadOlderAction() }

    ScreenScaffold(
        title = room.displayTitle(me).ifEmpty { "대화" },
        onBack = onBack,
        actions = {
            if (other != null) {
                var open by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "대화 메뉴") }
                    DropdownMenu(open, onDismissRequest = { open = false }) {
                        DropdownMenuItem(text = reportText, onClick = {
                            open = false
                            safety.report("${other.name}님 신고하기") { reason, detail -> reportParticipant(model, other, reason, detail) }
                        })
                        if (!blocked.value) DropdownMenuItem(text = { Text("차단하기") }, onClick = {
                            open = false
                            safety.confirm(
                                "${other.name}님을 차단할까요?",
                                "이 회원과 메시지를 주고받을 수 없어요. 마이페이지 > 차단한 회원에서 풀 수 있어요.",
                                "차단하기",
                                "차단했어요.",
                                { blockParticipant(model, other) },
                                SetBlockedAction(blocked),
                            )
                        })
                    }
                }
            }
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    Column(Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        typingName.value?.let {
                            Text("${it}님이 입력 중…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        if (blocked.value) {
                            Text("차단한 회원과는 대화할 수 없어요.", Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                                OutlinedTextField(
                                    value = draft.value,
                                    onValueChange = { text ->
                                        draft.value = text
                                        // 입력 중 신호는 몇 초에 한 번만 보낸다. 실패해도 대화에는 지장이 없다.
                                        val now = Clock.System.now().toEpochMilliseconds()
                                        if (text.isNotBlank() && now - lastTyping > TYPING_INTERVAL_MS) {
                                            lastTyping = now
                                            scope.launch { runCatching { model.chat.typing(room.id) }.onFailure { rethrowIfCancelled(it) } }
                                        }
                                    },
                                    placeholder = { Text("메시지를 입력하세요") },
                                    // Enter는 보내기, Shift+Enter는 줄바꿈.
                                    modifier = Modifier.weight(1f).onPreviewKeyEvent(enterToSend),
                                    maxLines = 5,
                                )
                                IconButton(onClick = sendAction, enabled = draft.value.isNotBlank() && !sending.value) {
                                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "보내기")
                                }
                            }
                        }
                    }
                }
            }
        },
    ) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (loadingOlder.value) LinearProgressIndicator(Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth())
            val list = messages.value
            val row = ChatRoomScreenItemContent(list, me, model, room, safety, deletedIds, lastRead)
            LazyColumn(
                Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth().weight(1f),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list.size, key = { list[it].id }) { i -> row(this, i) }
            }
        }
    }
    SafetyHost(safety)
}

/** 보내기(단추와 Enter가 함께 쓴다): 다듬은 글을 보내고, 목록 끝에 붙이고, 읽음 처리한다. */
internal fun send(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    model: AppModel,
    room: ChatRoom,
    lastRead: SnapshotStateMap<Long, Long>,
    me: Long,
    messages: MutableState<List<ChatMessage>>,
    error: MutableState<String?>,
) {
    val text = draft.value.trim()
    if (text.isEmpty() || sending.value) return
    sending.value = true
    scope.launch {
        runCatching { model.chat.send(room.id, text) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { msg ->
                // 보내진 뒤에만 입력을 비운다.
                draft.value = ""
                error.value = null
                append(room, messages, msg)
                markRead(lastRead, me, messages, model, room)
            }
            .onFailure { error.value = userMessage(it) }
        sending.value = false
    }
}

/** 이 방 메시지를 목록 끝에 붙인다. 이미 있는 id(내가 보낸 것이 소켓으로 다시 온 경우)는 건너뛴다. */
internal fun append(room: ChatRoom, messages: MutableState<List<ChatMessage>>, msg: ChatMessage) {
    if (msg.roomId != 0L && msg.roomId != room.id) return
    if (messages.value.any { it.id == msg.id }) return
    messages.value = messages.value + msg
}

/** 목록의 마지막 메시지까지 읽음으로 알린다. 이미 그만큼 읽었으면 보내지 않고, 실패는 넘긴다. */
internal suspend fun markRead(
    lastRead: SnapshotStateMap<Long, Long>,
    me: Long,
    messages: MutableState<List<ChatMessage>>,
    model: AppModel,
    room: ChatRoom,
) {
    val last = messages.value.lastOrNull()?.id ?: return
    if ((lastRead[me] ?: 0L) >= last) return
    lastRead[me] = last
    runCatching { model.chat.markRead(room.id, last) }.onFailure { rethrowIfCancelled(it) }
}

/** 이 메시지를 아직 읽지 않은 참여자 수. 보낸 사람과 나간 참여자는 세지 않는다. */
internal fun unreadCount(room: ChatRoom, lastRead: SnapshotStateMap<Long, Long>, msg: ChatMessage): Int =
    room.participants.count { !it.left && it.accountId != msg.senderAccountId && (lastRead[it.accountId] ?: 0L) < msg.id }

/** 이전 메시지 한 페이지를 앞에 붙인다. 커서가 없으면 가장 최근 페이지를 읽는다. */
internal fun loadOlder(
    scope: CoroutineScope,
    cursor: MutableState<Long?>,
    loadingOlder: MutableState<Boolean>,
    model: AppModel,
    room: ChatRoom,
    messages: MutableState<List<ChatMessage>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (loadingOlder.value || !hasMore.value) return
    loadingOlder.value = true
    scope.launch {
        runCatching { model.chat.messages(room.id, cursor.value) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { page ->
                val known = messages.value.mapTo(HashSet()) { it.id }
                messages.value = page.messages.filter { it.id !in known } + messages.value
                cursor.value = page.nextCursor
                // 다음 커서가 없으면 첫 페이지를 다시 읽게 되므로 거기서 멈춘다.
                hasMore.value = page.hasMore && page.nextCursor != null
            }
            .onFailure { error.value = userMessage(it) }
        loadingOlder.value = false
    }
}

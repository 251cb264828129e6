package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.launch
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsThread
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.SafetyActions
import org.selnonia.app.ui.common.SafetyHost
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

/**
 * 글 상세: 윗글(조상), 글, 답글(더 보기). 답글 쓰기, 내 글 지우기. caps가 없으면(링크로 들어옴) 먼저 읽는다.
 */
@Composable
fun SnsPostDetailScreen(
    model: AppModel,
    id: Long,
    caps: SnsCapabilities?,
    onBack: () -> Unit,
    onOpen: (Route) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val safety = remember { SafetyActions(scope) }
    var currentCaps by remember(id) { mutableStateOf(caps) }
    val missing = remember(id) { mutableStateOf(false) }
    val thread = remember(id) { mutableStateOf<SnsThread?>(null) }
    val replies = remember(id) { mutableStateOf<List<SnsPost>>(emptyList()) }
    val cursor = remember(id) { mutableStateOf<Long?>(null) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val loadingMore = remember(id) { mutableStateOf(false) }
    var replying by remember(id) { mutableStateOf(false) }

    val reload: suspend () -> Unit = { loadReplies(model, id, missing, thread, replies, cursor, error) }
    val actions = remember(id) { SnsPostActions(safety, reload, model) }

    LaunchedEffect(id) {
        if (currentCaps == null) {
            runCatching { model.sns.access() }
                .onFailure { rethrowIfCancelled(it) }
                .onSuccess { currentCaps = it }
                .onFailure { error.value = userMessage(it) }
        }
        reload()
        // 조회 기록은 보조 정보라 실패해도 화면에는 알리지 않는다.
        runCatching { model.sns.markViewed(id) }.onFailure { rethrowIfCancelled(it) }
    }
    // 이 글을 보는 동안의 위치를 알리고, 나가면 지운다.
    DisposableEffect(id) {
        model.presence("/sns/post/$id")
        PresenceDisposable(model)
    }

    val c = currentCaps
    val post = thread.value?.post
    // Replying needs a profile and no suspension, like writing from the feed.
    val canReply = c != null && c.basic && c.hasProfile && c.suspendedUntil == null && post != null

    ScreenScaffold(
        title = "글",
        onBack = onBack,
        actions = {
            IconButton(onClick = { scope.launch { reload() } }) {
                Icon(Icons.Filled.Refresh, contentDescription = "새로고침")
            }
            IconButton(onClick = { replying = true }, enabled = canReply) {
                Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = "답글 쓰기")
            }
        },
        content = {
            CenteredList {
                error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                when {
                    missing.value -> item {
                        EmptyState("글을 찾을 수 없어요", Icons.Filled.Info, description = "지워졌거나 볼 수 없는 글이에요.")
                    }
                    post == null || c == null -> if (error.value == null) item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                    else -> {
                        val open: (SnsPost) -> Unit = { onOpen(Route.SnsPost(it.shown.id, c)) }
                        // 윗글들
                        val ancestors = thread.value?.ancestors.orEmpty()
                        items(
                            ancestors.size,
                            key = IndexedItemKey({ _, p -> "a${p.id}" }, ancestors),
                            contentType = IndexedItemContentType(ancestors),
                        ) { index ->
                            val ancestor = ancestors[index]
                            SnsPostRow(
                                model = model,
                                post = ancestor,
                                onLike = likeThreadPostAction(ancestor, scope, model, id, missing, thread, replies, cursor, error),
                                actions = actions,
                                onOpenPost = { open(ancestor) },
                            )
                        }
                        // 이 글
                        item(key = "p${post.id}") {
                            SnsPostRow(
                                model = model,
                                post = post,
                                onLike = likeThreadPostAction(post, scope, model, id, missing, thread, replies, cursor, error),
                                actions = actions,
                                onOpenPost = {},
                            )
                            if (post.mine) {
                                TextButton(onClick = {
                                    safety.confirm(
                                        title = "이 글을 지울까요?",
                                        body = "지운 글은 되돌릴 수 없어요.",
                                        confirmLabel = "지우기",
                                        action = {
                                            deleteAndReload(model, post, onBack, thread, id, missing, replies, cursor, error)
                                        },
                                    )
                                }) { Text("삭제", color = MaterialTheme.colorScheme.error) }
                            }
                        }
                        item(key = "replies") {
                            Text("답글 ${post.replyCount}", style = MaterialTheme.typography.titleSmall)
                        }
                        val list = replies.value
                        val replyContent = SnsPostItemContent(
                            list, model, scope, id, actions, open, c,
                            missing, thread, replies, cursor, error,
                        )
                        items(
                            list.size,
                            key = IndexedItemKey({ _, p -> "r${p.id}" }, list),
                            contentType = IndexedItemContentType(list),
                        ) { index -> replyContent.invoke(this, index) }
                        if (cursor.value != null) {
                            item(key = "more") {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    if (loadingMore.value) {
                                        CircularProgressIndicator()
                                    } else {
                                        TextButton(onClick = {
                                            scope.launch { loadMoreReplies(model, id, replies, cursor, error, loadingMore) }
                                        }) { Text("답글 더 보기") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
    SafetyHost(safety)

    if (replying && c != null && post != null) {
        SnsComposeDialog(
            model,
            c,
            post,
            onClose = { replying = false },
            onPosted = { scope.launch { reload() } },
        )
    }
}

/*
 * Shows one board post with its comments and lets the user like, scrap, comment, reply, report,
 * block and delete. The composable keeps every piece of screen data in a remembered state object
 * and hands those objects to the top-level suspend helpers below, which fill them from
 * model.boards. Loading reads the permission first, then the post, then every comment page. Block
 * and unblock rerun that whole chain through reloadDetail, while sending a comment reloads only
 * the comments. Failures during the first load appear as the screen's error text; later failures
 * go to safety.message.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.board.BoardApi
import org.selnonia.app.shared.board.BoardComment
import org.selnonia.app.shared.board.BoardDetail
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.Pill
import org.selnonia.app.ui.common.RemoteImageTile
import org.selnonia.app.ui.common.SafetyActions
import org.selnonia.app.ui.common.SafetyHost
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 한 번에 읽는 루트 댓글 수. */
private const val COMMENT_PAGE = 50

/**
 * 게시글 상세: 제목, 본문, 첨부, 좋아요·스크랩, 댓글 트리와 댓글·답글 쓰기.
 * 신고·차단은 [SafetyActions]의 대화상자로 거친다.
 */
@Composable
fun BoardDetailScreen(model: AppModel, key: String, id: Long, onBack: () -> Unit) {
    // The scope lives as long as this screen, so comment sends launched on it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // One SafetyActions object serves every report, block, confirmation and message on this
    // screen. SafetyHost at the end receives this same object.
    val safety = remember { SafetyActions(scope) }
    // 아래 BoardDetail* 도우미들이 상태를 직접 받으므로 값이 아니라 상태 객체로 둔다.
    val permission = remember { mutableStateOf<BoardPermission?>(null) }
    val missing = remember { mutableStateOf(false) }
    val post = remember { mutableStateOf<BoardDetail?>(null) }
    val comments = remember { mutableStateOf<List<BoardComment>>(emptyList()) }
    // Holds result.total from the most recent page that loadComments read; the comment heading
    // shows this value.
    val commentTotal = remember { mutableLongStateOf(0L) }
    val draft = remember { mutableStateOf("") }
    // The root comment that the next send replies to. Null means the next send creates a new root
    // comment.
    val replyTo = remember { mutableStateOf<BoardComment?>(null) }
    // While true, boardDetailSend refuses a second send and the input field is disabled.
    val sending = remember { mutableStateOf(false) }
    // loaded and error are read and written only inside this composable, so they stay plain
    // delegated values rather than state holders passed to helpers.
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Rebuilt only when model changes.
    val mediaUrl = remember(model) { BoardDetailMediaUrl(model) }
    // These actions capture the remembered state holders and are rebuilt when key or id changes,
    // so a different post gets actions bound to its own key and id.
    val block = remember(key, id) { BoardDetailBlockAction(safety, model, key, id, permission, missing, post, comments, commentTotal) }
    val unblock = remember(key, id) { BoardDetailUnblockAction(safety, model, key, id, permission, missing, post, comments, commentTotal) }
    val send = remember(key, id) { BoardDetailSendAction(scope, sending, model, key, id, draft, replyTo, comments, commentTotal, safety) }

    // Restarts whenever key or id changes, cancelling the load that was running for the previous
    // post.
    LaunchedEffect(key, id) {
        // Cancellation is rethrown first, so leaving the screen mid-load never shows as an error.
        runCatching { loadBoardDetailScreen(model, key, id, permission, missing, post, comments, commentTotal) }
            .onFailure { rethrowIfCancelled(it) }
            .onFailure { error = userMessage(it) }
        // Also set after a failure, so the spinner gives way to the error notice.
        loaded = true
    }

    // Read once per composition; every branch below works from this snapshot.
    val current = post.value
    val authorId = current?.account?.id
    ScreenScaffold(
        title = current?.category?.name ?: "게시글",
        onBack = onBack,
        actions = {
            // 내 글이 아닐 때만 신고·차단 메뉴를 보인다.
            if (current != null && authorId != null && authorId != model.accountId) {
                // A post without an author id gets no menu, because block and unblock both need
                // that id.
                PostMenu(
                    blocked = current.authorBlocked,
                    onReport = { safety.report("게시글 신고하기") { reason, detail -> boardDetailReport(model, id, reason, detail) } },
                    onBlock = { block(authorId, current.account?.username.orEmpty()) },
                    onUnblock = { unblock(authorId, current.account?.username.orEmpty()) },
                )
            }
        },
        bottomBar = {
            if (current != null) CommentInput(draft, replyTo, sending.value, send)
        },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The order of the branches matters. The spinner shows until the first load ends, then
            // a denied read permission, then a missing post. A null permission, for example when
            // the permission request itself failed, does not match the second branch, so the third
            // branch shows the error text.
            when {
                !loaded -> CircularProgressIndicator(Modifier.padding(24.dp))
                permission.value?.read == false -> Notice("이 게시판을 읽을 권한이 없습니다")
                // Prefers the load error. Without an error, missing decides between the deleted
                // message and the generic one.
                current == null -> Notice(error ?: if (missing.value) "삭제되었거나 없는 글입니다." else "글을 불러오지 못했습니다.")
                else -> LazyColumn(
                    Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The header is the first item in the list.
                    item { Header(current) }
                    item {
                        // 작성자를 차단했으면 본문 대신 안내와 해제 단추를 보인다.
                        if (current.authorBlocked && authorId != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("차단한 회원의 글입니다.", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                TextButton(onClick = { unblock(authorId, current.account?.username.orEmpty()) }) { Text("차단 해제") }
                            }
                        } else {
                            RichContent(current.document, mediaUrl)
                        }
                    }
                    // Attachments are hidden together with the body when the author is blocked.
                    if (current.files.isNotEmpty() && !current.authorBlocked) item { Files(model, current) }
                    item {
                        // Each reaction replaces the post with the server's answer, passed through
                        // withLike or withScrap. If post has become null in the meantime, the ?.
                        // leaves it null.
                        Reactions(
                            current,
                            onLike = { safety.run(null, { post.value = post.value?.withLike(model.boards.like(id)) }) },
                            onScrap = { safety.run(null, { post.value = post.value?.withScrap(model.boards.scrap(id)) }) },
                        )
                    }
                    item {
                        HorizontalDivider()
                        // Shows the server's total count, which loadComments tracks separately
                        // from the root count it pages by. The number can therefore differ from
                        // the number of rows listed.
                        Text("댓글 ${commentTotal.longValue}", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
                    }
                    // 루트 댓글 아래에 답글을 한 단 들여 보인다. 답글에는 다시 답글을 달지 않는다.
                    comments.value.forEach { root ->
                        item(key = root.id) {
                            // Only root rows get onReply, and it sets replyTo to that root itself.
                            Comment(model, safety, root, key, id, comments, commentTotal, block, unblock, onReply = { replyTo.value = root })
                        }
                        root.replies.forEach { reply ->
                            item(key = reply.id) {
                                // Replies pass onReply = null and are indented 24dp. LazyColumn
                                // keys must be unique, and roots and replies are both keyed by
                                // their raw id in one shared key space.
                                Comment(model, safety, reply, key, id, comments, commentTotal, block, unblock, onReply = null, Modifier.padding(start = 24.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    SafetyHost(safety)
}

@Composable
private fun Notice(text: String) {
    Text(text, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Header(post: BoardDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Pinned posts get the same 공지 pill in the pinned color that BoardRow uses in the
            // list.
            if (post.pinned) Pill("공지", pinned)
            Text(post.subject, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Empty parts are dropped before joining. A post with no username reads as time · 조회 N,
        // with no leading separator.
        Text(
            listOf(post.account?.username.orEmpty(), DisplayTime.full(post.createdAt), "조회 ${post.viewCount}")
                .filter { it.isNotEmpty() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}

/** 첨부: 이미지는 타일로, 나머지는 내려받기 링크로. */
@Composable
private fun Files(model: AppModel, post: BoardDetail) {
    // Image files render as tiles from fileUrl. Other files use downloadUrl when present and fall
    // back to fileUrl; they get no button when model.url returns null.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // openUri runs inside runCatching, so a link the device cannot open is ignored without a
        // message. The button label falls back to 첨부파일 when fileName is null.
        post.files.forEach { file ->
            if (file.isImage()) RemoteImageTile(model.url(file.fileUrl))
            else model.url(file.downloadUrl ?: file.fileUrl)?.let { url ->
                TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) { Text(file.fileName ?: "첨부파일") }
            }
        }
    }
}

@Composable
private fun Reactions(post: BoardDetail, onLike: () -> Unit, onScrap: () -> Unit) {
    // The filled icons follow liked and scrapped. Only the like button shows a count.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onLike) {
            Icon(if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = null, tint = pinned, modifier = Modifier.size(18.dp))
            Text(" 좋아요 ${post.likeCount}")
        }
        OutlinedButton(onClick = onScrap) {
            Icon(if (post.scrapped) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(if (post.scrapped) " 스크랩함" else " 스크랩")
        }
    }
}

@Composable
private fun PostMenu(blocked: Boolean, onReport: () -> Unit, onBlock: () -> Unit, onUnblock: () -> Unit) {
    // open is local to this menu, and every item closes the menu before running its action.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "글 메뉴") }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("신고하기") }, onClick = { open = false; onReport() })
            // Block and unblock never appear together; which one shows follows the post's
            // authorBlocked flag.
            if (blocked) DropdownMenuItem(text = { Text("차단 해제") }, onClick = { open = false; onUnblock() })
            else DropdownMenuItem(text = { Text("차단하기") }, onClick = { open = false; onBlock() })
        }
    }
}

/** 댓글 한 줄과 그 메뉴 동작(신고·차단·해제·삭제). */
@Composable
private fun Comment(
    model: AppModel,
    safety: SafetyActions,
    comment: BoardComment,
    key: String,
    id: Long,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
    block: (Long, String) -> Unit,
    unblock: (Long, String) -> Unit,
    onReply: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // authorId may be null. In that case block and unblock do nothing and the row is never marked
    // as mine.
    val authorId = comment.account?.id
    val name = comment.account?.username.orEmpty()
    // Delete goes through safety.confirm, with deleteCommentAndReload as the action to run.
    CommentRow(
        comment = comment,
        mine = authorId != null && authorId == model.accountId,
        onReport = { safety.report("댓글 신고하기") { reason, detail -> reportComment(model, comment, reason, detail) } },
        onBlock = { authorId?.let { block(it, name) } },
        onUnblock = { authorId?.let { unblock(it, name) } },
        onReply = onReply,
        onDelete = {
            safety.confirm("댓글을 삭제할까요?", null, "삭제", null, { deleteCommentAndReload(model, comment, key, id, comments, commentTotal, safety) })
        },
        modifier = modifier,
    )
}

/** 댓글 입력줄: 답글 대상 표시, 글자 수(최대 COMMENT_MAX), 보내기. */
@Composable
private fun CommentInput(draft: MutableState<String>, replyTo: MutableState<BoardComment?>, sending: Boolean, send: () -> Unit) {
    // The reply banner appears only while replyTo is set. Its close button clears replyTo, so the
    // next send becomes a root comment.
    Surface(tonalElevation = 3.dp) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                replyTo.value?.let { target ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${target.account?.username.orEmpty()}님에게 답글",
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        IconButton(onClick = { replyTo.value = null }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = "답글 취소", modifier = Modifier.size(16.dp))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Typing or pasting past COMMENT_MAX keeps only the first COMMENT_MAX
                    // characters, and the counter below the field compares the current length with
                    // that limit. The field is disabled while sending, so the draft cannot change
                    // during a request.
                    OutlinedTextField(
                        value = draft.value,
                        // 서버 한도를 넘는 글자는 받지 않는다.
                        onValueChange = { draft.value = it.take(BoardApi.COMMENT_MAX) },
                        placeholder = { Text("댓글을 입력하세요") },
                        supportingText = { Text("${draft.value.length}/${BoardApi.COMMENT_MAX}") },
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                        enabled = !sending,
                    )
                    // A blank draft cannot be sent. boardDetailSend checks this again on the
                    // trimmed text.
                    IconButton(onClick = send, enabled = draft.value.isNotBlank() && !sending) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "보내기")
                    }
                }
            }
        }
    }
}

/** 권한을 확인하고 글과 댓글을 읽어 상태에 채운다. 읽기 권한이 없으면 글은 읽지 않는다. */
internal suspend fun boardDetailLoad(
    model: AppModel,
    key: String,
    id: Long,
    permission: MutableState<BoardPermission?>,
    missing: MutableState<Boolean>,
    post: MutableState<BoardDetail?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
) {
    // Without read access the function returns before touching post, missing or comments, so they
    // keep whatever they held before.
    val granted = model.boards.permission(key)
    permission.value = granted
    if (!granted.read) return
    val detail = model.boards.detail(key, id)
    // 빈 응답이면 지워졌거나 없는 글로 본다.
    missing.value = detail == null
    // missing and post are set from the same response, so a null detail also clears the post that
    // was shown before.
    post.value = detail
    // Comments are loaded only when the post exists.
    if (detail != null) loadComments(model, key, id, comments, commentTotal)
}

/** 루트 댓글을 끝까지 모아 읽는다. 답글은 각 루트 댓글에 딸려 온다. */
internal suspend fun loadComments(
    model: AppModel,
    key: String,
    id: Long,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
) {
    // Pages collect in a local list and reach comments only at the end, so the screen never shows
    // a half-read set. commentTotal, by contrast, updates on every page.
    val all = mutableListOf<BoardComment>()
    var page = 1
    // Pages start at 1, and page++ passes the current number before advancing it. The loop stops
    // on an empty page or once the collected roots reach rootTotal. For example, with rootTotal
    // 120 and 50 per page, pages 1, 2 and 3 return 50, 50 and 20, and the loop ends at 120.
    do {
        val result = model.boards.comments(key, id, page++, COMMENT_PAGE)
        all += result.list
        commentTotal.longValue = result.total
    } while (result.list.isNotEmpty() && all.size < result.rootTotal)
    comments.value = all
}

/** 댓글(또는 답글)을 등록하고 댓글을 다시 읽는다. 실패는 safety의 안내로 보인다. */
internal fun boardDetailSend(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    model: AppModel,
    key: String,
    id: Long,
    draft: MutableState<String>,
    replyTo: MutableState<BoardComment?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
    safety: SafetyActions,
) {
    // The trimmed text is what gets sent. An empty result, or a send already in progress, ends
    // here without any request.
    val text = draft.value.trim()
    if (text.isEmpty() || sending.value) return
    // Set before the launch, so a second tap that arrives right away already sees it.
    sending.value = true
    scope.launch {
        runCatching {
            // A null replyTo posts a root comment; otherwise the comment is posted as a reply to
            // that comment.
            model.boards.addComment(key, id, text, replyTo.value?.id)
            // 등록된 뒤에만 입력을 비운다.
            draft.value = ""
            // If the comment posts but the reload below fails, the draft is already empty while
            // the error still appears in safety.message.
            replyTo.value = null
            loadComments(model, key, id, comments, commentTotal)
        }.onFailure { it.rethrowIfCancelled() }
            .onFailure { safety.message = it.userMessage() }
        // Reached after success and after an ordinary failure.
        sending.value = false
    }
}

/** 작성자 차단: 확인을 받은 뒤 차단하고 글과 댓글을 다시 읽는다. */
internal fun boardDetailBlock(
    safety: SafetyActions,
    model: AppModel,
    key: String,
    id: Long,
    permission: MutableState<BoardPermission?>,
    missing: MutableState<Boolean>,
    post: MutableState<BoardDetail?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
    userId: Long,
    name: String,
) {
    // safety.confirm receives the question, an explanation, the button label and a done message,
    // followed by the block call and a reload as separate lambdas. The reload reads the post and
    // its comments again, including the post's authorBlocked flag.
    safety.confirm(
        "${name}님을 차단할까요?",
        "이 회원의 글과 댓글이 가려져요. 마이페이지 > 차단한 회원에서 풀 수 있어요.",
        "차단하기",
        "차단했어요.",
        { model.boards.block(userId) },
        { reloadDetail(safety, model, key, id, permission, missing, post, comments, commentTotal) },
    )
}

/** 작성자 차단 해제: 바로 풀고 글과 댓글을 다시 읽는다. */
internal fun boardDetailUnblock(
    safety: SafetyActions,
    model: AppModel,
    key: String,
    id: Long,
    permission: MutableState<BoardPermission?>,
    missing: MutableState<Boolean>,
    post: MutableState<BoardDetail?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
    userId: Long,
    name: String,
) {
    // Unlike blocking, unblocking asks for no confirmation: it uses safety.run with a done message
    // and then runs the same reload.
    safety.run(
        "${name}님 차단을 풀었어요.",
        { model.boards.unblock(userId) },
        { reloadDetail(safety, model, key, id, permission, missing, post, comments, commentTotal) },
    )
}

// 차단·해제 뒤 다시 읽기. 다시 읽기의 실패도 안내로 보인다.
private suspend fun reloadDetail(
    safety: SafetyActions,
    model: AppModel,
    key: String,
    id: Long,
    permission: MutableState<BoardPermission?>,
    missing: MutableState<Boolean>,
    post: MutableState<BoardDetail?>,
    comments: MutableState<List<BoardComment>>,
    commentTotal: MutableLongState,
) {
    // Reload errors go to safety.message rather than to the screen's error text, so the post
    // already on screen stays in place.
    runCatching { boardDetailLoad(model, key, id, permission, missing, post, comments, commentTotal) }
        .onFailure { it.rethrowIfCancelled() }
        .onFailure { safety.message = it.userMessage() }
}

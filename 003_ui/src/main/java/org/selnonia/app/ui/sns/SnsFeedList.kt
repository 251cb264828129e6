/*
 * Shows a paged social feed in Compose, keeping posts, cursor, loading flag, first-load flag and
 * error message in remembered MutableStates. SnsFeedList clears that state and loads the first
 * page whenever the feed or refresh value changes. Drawing the last card asks snsFeedPage for the
 * next page using the stored cursor. snsFeedPage appends only posts whose ids are new and advances
 * the cursor, and snsFeedToggleLike rewrites a single card after a like. Failures become a message
 * row instead of propagating, after being passed to rethrowIfCancelled.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsFeed
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.activity.Warning
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.DisplayTime
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.SafetyActions
import org.selnonia.app.ui.common.SafetyHost
import org.selnonia.app.ui.common.Segmented
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.main.Route

// ----- 글 목록 -----

@Composable
fun SnsFeedList(model: AppModel, navigator: Navigator, caps: SnsCapabilities, refresh: Int, onOpen: (Route) -> Unit) {
    val scope = rememberCoroutineScope()
    val safety = remember { SafetyActions(scope) }
    val posts = remember { mutableStateOf<List<SnsPost>>(emptyList()) }
    // A null value here blocks the paging trigger below, so no further page is requested until a
    // load stores a non-null next cursor.
    val cursor = remember { mutableStateOf<Long?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Separates "not fetched yet" from "fetched and empty", so the empty state does not flash
    // during the first load.
    val loaded = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val feed = navigator.snsFeed

    // 목록을 처음부터 다시 받는다.
    val reload: suspend () -> Unit = {
        cursor.value = null
        posts.value = emptyList()
        loaded.value = false
        snsFeedPage(loading, model, feed, posts, loadError, cursor, null)
        loaded.value = true
    }
    // LaunchedEffect restarts on a key change, so switching feed or bumping refresh cancels any
    // running reload and starts a new one.
    LaunchedEffect(feed, refresh) { reload() }
    val actions = SnsPostActions(safety, reload, model)

    CenteredList {
        item {
            Segmented(SnsFeed.entries, feed, { it.title }, { navigator.snsFeed = it })
        }
        caps.suspendedUntil?.let { until ->
            item {
                Text(
                    "이용 제한 중이에요(${DisplayTime.full(until)}까지). 읽기만 할 수 있어요.",
                    style = MaterialTheme.typography.bodySmall, color = Warning,
                )
            }
        }
        loadError.value?.let { message ->
            item {
                Text(
                    message, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // The empty state appears only when a load has finished with no posts and no error
        // message.
        if (loaded.value && posts.value.isEmpty() && loadError.value == null) {
            item {
                EmptyState(
                    title = if (feed == SnsFeed.HOME) "아직 볼 글이 없어요" else "글이 없어요",
                    icon = Icons.Filled.Info,
                    description = if (feed == SnsFeed.HOME) "팔로우한 사람의 글과 내 글이 여기에 보여요." else null,
                )
            }
        }

        val list = posts.value
        // LazyList items need unique keys, and ids stay unique against earlier pages because
        // snsFeedPage drops ids already in the list.
        itemsIndexed(list, key = { _, p -> p.id }) { index, post ->
            val shown = post.shown
            PostCard(
                model = model,
                author = shown.author,
                createdAt = shown.createdAt,
                dimmed = shown.hidden,
                footer = {
                    if (post.unavailable) {
                        Text("(미디어 변환 실패로 중지됨)", color = MaterialTheme.colorScheme.error)
                    }
                    if (shown.hidden) Text("(신고 검토로 숨김)", color = Warning)
                },
                badge = if (post.isRepost) "${post.author?.name.orEmpty()}님이 재게시했어요" else null,
                onClick = OpenSnsPostAction(onOpen, post, caps),
                onAuthor = { shown.author?.handle?.let { onOpen(Route.SnsProfile(it, caps)) } },
                content = { SnsPostContent(model, shown) },
                actions = {
                    SnsPostActionRow(
                        post = shown,
                        liked = shown.liked,
                        likeEnabled = !shown.hidden,
                        repostEnabled = caps.basic && caps.suspendedUntil == null && !shown.hidden,
                        onToggleLike = { snsFeedToggleLike(scope, model, posts, loadError, post) },
                        onRepost = { actions.repost(shown) },
                        onReport = { actions.report(shown) },
                    )
                },
            )
            // Only the current last card can trigger paging, and only when a next cursor exists
            // and no load is running.
            val lastId = list.lastOrNull()?.id
            if (list[index].id == lastId && cursor.value != null && !loading.value) {
                // SideEffect runs after the composition is applied, so the fetch starts outside
                // composition in the remembered scope.
                SideEffect {
                    scope.launch {
                        snsFeedPage(loading, model, feed, posts, loadError, cursor, cursor.value)
                    }
                }
            }
        }
        if (loading.value) {
            item { Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
    }
    SafetyHost(safety)
}

/**
 * Fetches up to three pages of 20 starting at before, and stops early once a page brings items or
 * has no next cursor. For example, before=500 with an empty first page whose next cursor is 480,
 * then a second page with 3 items, stops there and stores the second page's cursor.
 */
internal suspend fun snsFeedPage(
    loading: MutableState<Boolean>, model: AppModel, feed: SnsFeed,
    posts: MutableState<List<SnsPost>>, loadError: MutableState<String?>,
    cursor: MutableState<Long?>, before: Long?,
) {
    loading.value = true
    // Starts at before, so a failure on the first request stores the same cursor again and a later
    // trigger retries from that spot.
    var next: Long? = before
    runCatching {
        // 받은 페이지가 비어 있는데 커서가 남아 있으면 다음 페이지를 이어 받는다(최대 3번).
        repeat(3) {
            val page = model.sns.feed(feed, next, 20)
            // Rebuilt on each pass because the previous pass may already have appended items.
            val known = posts.value.map { it.id }.toSet()
            posts.value = posts.value + page.items.filter { it.id !in known }
            next = page.nextCursor
            if (page.items.isNotEmpty() || next == null) return@runCatching
        }
    }.onSuccess {
        loadError.value = null
    }.onFailure { error ->
        rethrowIfCancelled(error)
        loadError.value = error.userMessage()
    }
    // Reached after both success and a handled failure, so the cursor and the loading flag are
    // updated in either case.
    cursor.value = next
    loading.value = false
}

/**
 * Toggles the like on the displayed post. For a repost, it fetches the original post again and
 * swaps repostOf on this card, and a failure of that fetch is dropped without a message. For other
 * posts, it applies the returned like state locally. Only a failure of the toggle itself sets
 * loadError.
 */
internal fun snsFeedToggleLike(
    scope: CoroutineScope, model: AppModel,
    posts: MutableState<List<SnsPost>>, loadError: MutableState<String?>, post: SnsPost,
): Job = scope.launch {
    runCatching { model.sns.toggleLike(post.shown.id) }.onSuccess { liked ->
        if (post.isRepost) {
            // 재게시는 원글을 다시 받아 이 카드만 바꾼다.
            runCatching { model.sns.thread(post.shown.id, size = 1).post }
                .onFailure { rethrowIfCancelled(it) }
                .getOrNull()?.let { fresh ->
                    posts.value = posts.value.map { current ->
                        if (current.id == post.id) current.copy(repostOf = fresh) else current
                    }
                }
        } else {
            // The match uses post.id, the outer card id, so other cards showing the same post are
            // left unchanged.
            posts.value = posts.value.map {
                if (it.id == post.id) it.withLike(liked) else it
            }
        }
    }.onFailure {
        rethrowIfCancelled(it)
        loadError.value = it.userMessage()
    }
}

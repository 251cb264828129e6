/*
 * Shows one board's posts as a paged, searchable list, with notices when the user may not read the
 * board or is under an active restriction. reload starts over: it checks permission, then fetches
 * page 1 for the current keyword and replaces the list. loadMore appends the next page for the
 * keyword that list was built from. A derived nearEnd flag and the posts list together trigger
 * loadMore as the user scrolls toward the end. The loading flag is shared by both loaders, so only
 * one fetch starts at a time and a spinner shows while it runs.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.shared.board.BoardPermission
import org.selnonia.app.shared.board.BoardSummary
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Route

/**
 * Each request asks for this many posts, with 1-based page numbers.
 */
internal const val PAGE_SIZE = 20

/** 게시판의 글 목록 화면. 읽기 권한이 없으면 안내를 표시한다. */
@Composable
fun BoardListScreen(
    model: AppModel,
    key: String,
    name: String,
    onBack: () -> Unit,
    onOpen: (Route) -> Unit,
) {
    // Button and text-field callbacks are not composable, so they start reload through this scope;
    // leaving the screen cancels what it launched.
    val scope = rememberCoroutineScope()

    // Stays null until the first permission call returns, and while null neither the no-read
    // notice nor the empty-list message appears.
    var permission by remember { mutableStateOf<BoardPermission?>(null) }
    // Holds every page loaded so far in order; only reload replaces it, and loadMore appends to
    // it.
    var posts by remember { mutableStateOf(emptyList<BoardSummary>()) }
    // The count the server reports for the whole query; loadMore compares it with posts.size to
    // know when to stop.
    var total by remember { mutableLongStateOf(0L) }
    // Last page fetched; the next loadMore requests page + 1.
    var page by remember { mutableIntStateOf(1) }
    var keyword by remember { mutableStateOf("") }
    // The keyword of the shown list: later pages ask for it, not for what the field holds now.
    var searched by remember { mutableStateOf("") }
    // Blocks loadMore while any fetch runs and shows the spinner row.
    var loading by remember { mutableStateOf(false) }
    // reload clears it, but a successful loadMore does not.
    var error by remember { mutableStateOf<String?>(null) }

    val listState = rememberLazyListState()

    // Sets page and searched only after page 1 succeeds, so a failed reload keeps the old paging
    // state.
    suspend fun reload() {
        error = null
        loading = true
        runCatching {
            val granted = model.boards.permission(key)
            permission = granted
            if (!granted.read) {
                posts = emptyList()
                return@runCatching
            }
            // Reads the keyword once, so the request and searched use the same text.
            val query = keyword
            val result = model.boards.list(key, 1, PAGE_SIZE, query)
            page = 1
            searched = query
            posts = result.list
            total = result.total
        }.onFailure { e ->
            e.rethrowIfCancelled()
            error = e.userMessage()
        }
        loading = false
    }

    suspend fun loadMore() {
        // For example, with total 45, pages of 20, 20 and 5 give 45 posts, and 45 >= 45 ends
        // paging.
        if (loading || posts.size.toLong() >= total) return
        loading = true
        runCatching {
            // Uses searched so that editing the field without submitting does not mix another
            // query into this list.
            model.boards.list(key, page + 1, PAGE_SIZE, searched)
        }.onSuccess { result ->
            posts = posts + result.list
            page += 1
        }.onFailure { e ->
            // A fetch cancelled by scrolling away from the end must not leave loading set, or no
            // later page is ever requested.
            loading = false
            e.rethrowIfCancelled()
            error = e.userMessage()
        }
        loading = false
    }

    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    // 끝에 가까워지면 다음 페이지를 불러온다.
    val nearEnd by remember {
        derivedStateOf {
            // The search field and notices count as items too; with the field and 20 posts,
            // totalItemsCount is 21, so nearEnd turns true once item 18 is visible.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // posts is a key so that when a page is appended while the list is still near the end, the
    // effect runs again and fetches the next page. A reload that brings another list cancels a
    // page fetch still running for the old one. The isNotEmpty check stops the empty-list case above
    // from paging.
    LaunchedEffect(nearEnd, posts) {
        if (nearEnd && posts.isNotEmpty()) loadMore()
    }

    ScreenScaffold(
        title = name,
        onBack = onBack,
        actions = {
            IconButton(onClick = { scope.launch { reload() } }) {
                // Reruns reload with whatever keyword the field holds.
                Icon(Icons.Filled.Refresh, contentDescription = "새로고침")
            }
        },
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                modifier = Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
            ) {
                // 검색
                item {
                    // Typing text does not query; a search only runs from the IME Search action,
                    // and emptying the field or tapping the clear icon reloads the unfiltered
                    // list.
                    OutlinedTextField(
                        value = keyword,
                        onValueChange = {
                            keyword = it
                            if (it.isEmpty()) scope.launch { reload() }
                        },
                        placeholder = { Text("검색어를 입력하세요") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        trailingIcon = {
                            if (keyword.isNotEmpty()) {
                                IconButton(onClick = {
                                    keyword = ""
                                    scope.launch { reload() }
                                }) {
                                    Icon(Icons.Filled.Close, contentDescription = "지우기")
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { scope.launch { reload() } }),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }

                // Copies the delegated state into a local so the null check smart-casts.
                val p = permission
                if (p != null && !p.read) {
                    item {
                        Text(
                            "이 게시판을 읽을 권한이 없습니다",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // 이용 제한 중이면 사유와 함께 안내한다.
                p?.restriction?.takeIf { it.active }?.let { r ->
                    item {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                Icons.Filled.Warning,
                                contentDescription = null,
                                tint = pinned,
                                modifier = Modifier.size(16.dp),
                            )
                            // A reason such as "spam" gives "이용 제한 중입니다 — spam"; a null reason
                            // adds nothing.
                            val reason = r.reason?.let { " — $it" } ?: ""
                            Text(
                                "이용 제한 중입니다$reason",
                                style = MaterialTheme.typography.bodySmall,
                                color = pinned,
                            )
                        }
                    }
                }

                // The error sits above the list and leaves already loaded posts visible.
                error?.let { msg ->
                    item { Text(msg, color = MaterialTheme.colorScheme.error) }
                }

                // Keys are post ids, so ids must be unique across all loaded pages, since
                // LazyColumn rejects repeated keys.
                itemsIndexed(posts, key = { _, post -> post.id }) { i, _ ->
                    BoardListItem(posts, onOpen, key, i)
                }

                // Appears at the end for both reload and loadMore.
                if (loading) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator() }
                    }
                }

                // The message is chosen by the field's current text: 아직 글이 없습니다 when it is empty,
                // otherwise 찾는 글이 없습니다.
                if ((permission?.read == true) && !loading && posts.isEmpty()) {
                    item {
                        Text(
                            if (keyword.isEmpty()) "아직 글이 없습니다." else "찾는 글이 없습니다.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders the dashboard from a DashboardState holder: a greeting with any error, the
 * subscriptions, today's activity counts, one card per board preview and a link to the full board
 * list. DashboardScreen starts a one-time load on entering composition, and its toolbar switches
 * between a spinner while loading and a refresh button that calls reload. The private composables
 * only read state, and every navigation leaves through the onOpen callback as a Route.
 */
package org.selnonia.app.ui.dashboard

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.ui.board.BoardRow
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.main.Route

@Composable
fun DashboardScreen(state: DashboardState, onOpen: (Route) -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. The toolbar button calls reload for a manual refresh.
    LaunchedEffect(Unit) { state.loadOnce() }
    ScreenScaffold(
        title = "대시보드",
        actions = {
            if (state.loading) {
                // While loading, the spinner takes the refresh button's place, so reload cannot be
                // tapped again from the toolbar until the load finishes.
                CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = state::reload) {
                    Icon(Icons.Filled.Refresh, contentDescription = "새로고침")
                }
            }
        },
    ) {
        // Cap the width and center the list at the top.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            LazyColumn(
                Modifier.widthIn(max = ContentMaxWidth).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item { Greeting(state) }
                item { Subscriptions(state) }
                item { TodayCounts(state) }
                // Keying by category key keeps each preview card's identity across reloads;
                // LazyColumn throws if two previews share a key.
                items(state.previews, key = { it.category.key }) { preview ->
                    PreviewSection(preview, onOpen)
                }
                item {
                    SectionCard(title = null) {
                        Row(
                            Modifier.fillMaxWidth().clickable { onOpen(Route.BoardHome) }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The icon has no content description because the Text beside it
                            // already carries the label.
                            Icon(Icons.AutoMirrored.Filled.List, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Text("전체 게시판")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Greeting(state: DashboardState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${state.username}님, 안녕하세요.", style = MaterialTheme.typography.titleLarge)
        // The error line appears under the greeting only while error is non-null.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Subscriptions(state: DashboardState) {
    SectionCard(title = "구독") {
        if (state.subscriptions.isEmpty()) {
            // An empty list is ambiguous, so loaded tells "none exist" apart from "not fetched
            // yet".
            Text(
                if (state.loaded) "이용 중인 구독이 없습니다." else "불러오는 중…",
                modifier = Modifier.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            state.subscriptions.forEachIndexed { idx, s ->
                if (idx > 0) HorizontalDivider(Modifier.padding(vertical = 4.dp))
                SubscriptionRow(s)
            }
        }
    }
}

@Composable
private fun TodayCounts(state: DashboardState) {
    // Optional is the remainder after counting required entries; with 5 entries of which 2 have
    // activityRequired, the card shows "5개" and "2 / 3".
    val required = state.today.count { it.activityRequired }
    SectionCard(title = "오늘 기록") {
        val optional = state.today.size - required
        LabeledRow("오늘 활동", "${state.today.size}개")
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        LabeledRow("필수 / 선택", "$required / $optional")
    }
}

@Composable
private fun LabeledRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the label take the free width, pushing the value to the end edge.
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PreviewSection(preview: BoardPreview, onOpen: (Route) -> Unit) {
    SectionCard(
        title = preview.category.name,
        action = {
            TextButton(onClick = { onOpen(Route.BoardList(preview.category.key, preview.category.name)) }) {
                Text("더보기")
            }
        },
    ) {
        // No loaded check here, so an empty preview shows the empty message at once, and the loop
        // below draws nothing.
        if (preview.posts.isEmpty()) {
            Text("아직 글이 없습니다.", modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        preview.posts.forEachIndexed { idx, post ->
            if (idx > 0) HorizontalDivider()
            // The detail route needs the category key as well as the post id.
            BoardRow(post, onClick = { onOpen(Route.BoardDetail(preview.category.key, post.id)) })
        }
    }
}

/*
 * Renders the board post at index i as a lazy-list row, with a divider above it unless it is
 * first.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.selnonia.app.shared.board.BoardSummary
import org.selnonia.app.ui.main.Route

@Composable
internal fun LazyItemScope.BoardListItem(
    items: List<BoardSummary>,
    onOpen: (Route) -> Unit,
    key: String,
    i: Int,
) {
    val post = items[i]
    if (i > 0) HorizontalDivider()
    // The click lambda is remembered, so it is rebuilt only when onOpen, key or post changes.
    BoardRow(
        post = post,
        onClick = remember(onOpen, key, post) { { onOpen(Route.BoardDetail(key, post.id)) } },
    )
}

/*
 * Renders one feed row per lazy list index: the post with like and open handlers, a divider above
 * all but the first row, and a next-page request at the end. Posts, error, cursor and loading are
 * shared state updated through snsFeedToggleLike and snsFeedPage.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsFeed
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.main.Route

internal class SnsFeedListItem(
    private val items: List<SnsPost>,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val actions: SnsPostActions,
    private val onOpen: (Route) -> Unit,
    private val caps: SnsCapabilities,
    private val feed: SnsFeed,
    private val posts: MutableState<List<SnsPost>>,
    private val error: MutableState<String?>,
    private val cursor: MutableState<Long?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        // Index 0 gets no divider, so dividers only separate rows.
        if (index > 0) HorizontalDivider()
        SnsPostRow(
            model = model,
            post = p,
            onLike = { snsFeedToggleLike(scope, model, posts, error, p) },
            actions = actions,
            onOpenPost = { onOpen(Route.SnsPost(p.shown.id, caps)) },
        )
        // Reaching the last row loads the next page while a cursor remains.
        if (index == posts.value.lastIndex && cursor.value != null) {
            // Keyed on the post id, so it reruns only when a new page makes a different post last.
            LaunchedEffect(p.id) {
                // Skips the request while a page load is already running.
                if (!loading.value) snsFeedPage(loading, model, feed, posts, error, cursor, cursor.value)
            }
        }
    }
}

/*
 * Renders one row of a lazy post list: invoke picks the post at index, shows it with SnsPostRow
 * and adds a delete button for the user's own posts. Like, open and delete callbacks are cached
 * per post with remember, so recomposition reuses them until their keys change. Like and delete
 * run in the given scope and write to the shared thread, replies, cursor, missing and error
 * states.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsThread
import org.selnonia.app.ui.AppModel

/**
 * The state holders are not remember keys, so the first captured instances stay in use. onBack is
 * empty, so deleting the open root post only deletes it; any other post reloads the replies.
 */
@Composable
private fun snsPostDeleteAction(
    p: SnsPost,
    scope: CoroutineScope,
    model: AppModel,
    postId: Long,
    missingState: MutableState<Boolean>,
    threadState: MutableState<SnsThread?>,
    repliesState: MutableState<List<SnsPost>>,
    cursorState: MutableState<Long?>,
    errorState: MutableState<String?>,
): () -> Unit = remember(scope, model, postId, p) {
    {
        scope.launch {
            deleteAndReload(model, p, {}, threadState, postId, missingState, repliesState, cursorState, errorState)
        }
    }
}

@Composable
private fun snsPostOpenAction(
    p: SnsPost,
    onOpen: (SnsPost) -> Unit,
    currentCaps: SnsCapabilities,
): () -> Unit = remember(onOpen, p, currentCaps) {
    {
        // Without basic, tapping a row does nothing.
        if (currentCaps.basic) onOpen(p)
    }
}

/**
 * Renders the row at each index with delete and open actions bound to that post. index selects
 * the row from items, so items must cover every index the list passes in.
 */
class SnsPostItemContent(
    private val items: List<SnsPost>,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val postId: Long,
    private val actions: SnsPostActions,
    private val onOpen: (SnsPost) -> Unit,
    private val currentCaps: SnsCapabilities,
    private val missingState: MutableState<Boolean>,
    private val threadState: MutableState<SnsThread?>,
    private val repliesState: MutableState<List<SnsPost>>,
    private val cursorState: MutableState<Long?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, before anything is drawn.
        val p = items[index]
        SnsPostRow(
            model = model,
            post = p,
            onLike = remember(scope, model, postId, p) {
                // Keyed like the delete action, so a new lambda is built only when scope, model,
                // postId or the post changes.
                likeThreadPostAction(p, scope, model, postId, missingState, threadState, repliesState, cursorState, errorState)
            },
            actions = actions,
            onOpenPost = snsPostOpenAction(p, onOpen, currentCaps),
        )
        // Only posts flagged mine get a delete button.
        if (p.mine) {
            TextButton(
                snsPostDeleteAction(
                    p, scope, model, postId, missingState, threadState, repliesState, cursorState, errorState,
                ),
            ) { Text("삭제") }
        }
        HorizontalDivider()
    }
}

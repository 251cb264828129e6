package org.selnonia.app.ui.sns

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.R

/**
 * Serves as the item content lambda of a lazy list. index selects the row from items, so items
 * must cover every index the list passes in.
 */
internal class SnsPostItemContent(
    private val items: List<SnsPost>, private val model: AppModel,
    private val scope: CoroutineScope, private val postId: Long,
    private val actions: SnsPostActions, private val onOpen: OpenSnsPost?,
    private val currentCaps: SnsCapabilities?,
    private val missing: MutableState<Boolean>,
    private val thread: MutableState<SnsPost?>,
    private val replies: MutableState<List<SnsPost>>,
    private val cursor: MutableState<String?>, private val error: MutableState<String?>,
    private val deleting: MutableState<Long?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        itemScope: LazyItemScope, index: Int
    ) {
        val r = items[index]
        // Dividers go between rows only, so there is none above the first.
        if (index > 0) HorizontalDivider()
        SnsPostRow(
            model, r, remember(scope, model, postId, r) {
                loadPostAction(
                    r,
                    scope, model,
                    postId, missing, thread, replies, cursor, error
                )
            }, actions = actions,
            onOpen = remember(onOpen, r, currentCaps) { openAction(onOpen, r, currentCaps) }
        )
        // Delete is offered only for rows flagged mine.
        if (r.mine) {
            TextButton(remember(r) { deletePostAction(r, deleting) }) {
                Text(stringResource(R.string.sns_post_delete))
            }
        }
    }
}

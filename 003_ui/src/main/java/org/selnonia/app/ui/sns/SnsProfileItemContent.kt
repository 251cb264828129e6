/*
 * Draws one post row of a profile timeline in a lazy list, with a divider above every row except
 * the first. It builds a like action that carries the shared profile, posts, cursor and error
 * state, and an open action from the route callback and capabilities. Both are remembered per post
 * and passed to SnsPostRow with the shared actions.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.main.Route
import kotlinx.coroutines.CoroutineScope

/** Render one timeline post row with shared actions. */
@Composable
internal fun LazyItemScope.SnsProfileItemContent(
    index: Int,
    items: List<SnsPost>,
    model: AppModel,
    scope: CoroutineScope,
    handle: String,
    actions: SnsPostActions,
    onOpen: (Route) -> Unit,
    caps: SnsCapabilities,
    profile: MutableState<SnsProfile?>,
    missing: MutableState<Boolean>,
    posts: MutableState<List<SnsPost>>,
    cursor: MutableState<Long?>,
    error: MutableState<String?>,
) {
    val post: SnsPost = items[index]
    if (index > 0) HorizontalDivider()
    // The state holders are captured but are not keys, so this lambda is rebuilt only when scope,
    // model, handle or post changes.
    val likeAction: () -> Unit = remember(
        scope,
        model,
        handle,
        post,
    ) {
        likeProfilePostAction(
            scope = scope,
            model = model,
            handle = handle,
            post = post,
            profile = profile,
            missing = missing,
            posts = posts,
            cursor = cursor,
            error = error,
        )
    }
    // Remembered so the row gets the same callback instance across recompositions until onOpen,
    // post or caps changes.
    val openAction: () -> Unit = remember(onOpen, post, caps) {
        OpenSnsPostAction(onOpen, post, caps)
    }
    SnsPostRow(
        model,
        post,
        likeAction,
        actions = actions,
        onOpenPost = openAction,
    )
}

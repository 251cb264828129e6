/*
 * Bundles a post with a coroutine scope, the model, a handle and five mutable state holders, so a
 * plain non-suspending callback can forward them all to likeSnsPost.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel

internal class LikeSnsPostAction(
    private val post: SnsPost,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val handle: String,
    private val profileState: MutableState<SnsProfile?>,
    private val missingState: MutableState<Boolean>,
    private val postsState: MutableState<List<SnsPost>>,
    private val cursorState: MutableState<Long?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs synchronously; the captured scope is handed on to likeSnsPost rather than used here.
     */
    override fun invoke() {
        likeSnsPost(scope, model, handle, profileState, missingState, postsState, cursorState, errorState, post)
    }
}

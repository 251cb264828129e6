package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsThread
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** Deletes a post, then removes it from view — navigating back if it was the open root, else reloading the thread. */
internal suspend fun deleteAndReload(
    model: AppModel,
    post: SnsPost,
    onBack: () -> Unit,
    threadState: MutableState<SnsThread?>,
    postId: Long,
    missingState: MutableState<Boolean>,
    repliesState: MutableState<List<SnsPost>>,
    cursorState: MutableState<Long?>,
    errorState: MutableState<String?>,
) {
    // On failure only errorState is set and nothing is reloaded; cancellation is rethrown first.
    runCatching { model.sns.delete(post.id) }.getOrElse {
        it.rethrowIfCancelled()
        errorState.value = it.userMessage()
        return
    }
    // If the deleted post is the thread's root, the screen is left instead of reloading replies.
    if (threadState.value?.post?.id == post.id) {
        onBack()
    } else {
        loadReplies(model, postId, missingState, threadState, repliesState, cursorState, errorState)
    }
}

/*
 * Keeps an SNS thread screen's state in MutableStates owned by the caller. loadReplies replaces
 * everything with the first page, loadMoreReplies appends later pages by cursor, and the like
 * action toggles a like and then calls loadReplies. Because a reload replaces the replies with the
 * first page, pages added by loadMoreReplies are dropped after a like.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsThread
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * Loads the thread from the start: the post, its ancestors and the first page of replies. A 404
 * or a thread without a post sets missing; any other failure only sets the error.
 */
internal suspend fun loadReplies(
    model: AppModel,
    postId: Long,
    missingState: MutableState<Boolean>,
    threadState: MutableState<SnsThread?>,
    repliesState: MutableState<List<SnsPost>>,
    cursorState: MutableState<Long?>,
    errorState: MutableState<String?>,
) {
    runCatching { model.sns.thread(postId) }
        .onFailure { rethrowIfCancelled(it) }
        .onSuccess { thread ->
            threadState.value = thread
            repliesState.value = thread.replies
            cursorState.value = thread.nextCursor
            missingState.value = thread.post == null
            // The error is cleared only on success.
            errorState.value = null
        }
        .onFailure {
            // A 404 sets missing but leaves the previous thread, replies and error as they were.
            if ((it as? ApiException)?.status == 404) missingState.value = true else errorState.value = it.userMessage()
        }
}

/** Loads the next page of replies after the cursor; ids already shown are dropped. */
internal suspend fun loadMoreReplies(
    model: AppModel,
    postId: Long,
    repliesState: MutableState<List<SnsPost>>,
    cursorState: MutableState<Long?>,
    errorState: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    // The request continues from the cursor stored by the last load.
    runCatching { model.sns.thread(postId, after = cursorState.value) }
        .onFailure { rethrowIfCancelled(it) }
        .onSuccess { thread ->
            val known = repliesState.value.map { it.id }.toSet()
            // Filtering by id guards against overlap between pages. For example, shown ids 1, 2, 3
            // and a page of 3, 4 append only 4, and the existing order is kept.
            repliesState.value = repliesState.value + thread.replies.filter { it.id !in known }
            // The cursor advances even when every reply in the page was already shown.
            cursorState.value = thread.nextCursor
        }
        .onFailure { errorState.value = it.userMessage() }
    // loading is reset after either outcome. A failure leaves the replies and cursor unchanged.
    loading.value = false
}

/** 좋아요를 토글하고, 받아들여지면 스레드를 다시 읽는다. */
internal fun likeThreadPostAction(
    post: SnsPost,
    scope: CoroutineScope,
    model: AppModel,
    postId: Long,
    missingState: MutableState<Boolean>,
    threadState: MutableState<SnsThread?>,
    repliesState: MutableState<List<SnsPost>>,
    cursorState: MutableState<Long?>,
    errorState: MutableState<String?>,
): () -> Unit = {
    scope.launch {
        // The toggle targets post.shown.id, while the reload uses the thread's postId.
        runCatching { model.sns.toggleLike(post.shown.id) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { loadReplies(model, postId, missingState, threadState, repliesState, cursorState, errorState) }
            .onFailure { errorState.value = it.userMessage() }
    }
}

package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * Loads the profile by handle with the first page of its posts. A 404 sets missing instead of
 * the error; any other failure keeps what was shown and sets the error.
 */
internal suspend fun loadSnsProfile(
    model: AppModel,
    handle: String,
    profile: MutableState<SnsProfile?>,
    missing: MutableState<Boolean>,
    posts: MutableState<List<SnsPost>>,
    cursor: MutableState<Long?>,
    error: MutableState<String?>,
) {
    runCatching {
        val found = model.sns.profile(handle)
        found to model.sns.profilePosts(found.accountId)
    }.onFailure { rethrowIfCancelled(it) }
        .onSuccess { (found, page) ->
            profile.value = found
            missing.value = false
            posts.value = page.items
            cursor.value = page.nextCursor
            error.value = null
        }
        .onFailure {
            if ((it as? ApiException)?.status == 404) missing.value = true else error.value = it.userMessage()
        }
}

/** 좋아요를 토글하고, 받아들여지면 프로필을 다시 읽는다. */
internal fun likeSnsPost(
    scope: CoroutineScope,
    model: AppModel,
    handle: String,
    profile: MutableState<SnsProfile?>,
    missing: MutableState<Boolean>,
    posts: MutableState<List<SnsPost>>,
    cursor: MutableState<Long?>,
    error: MutableState<String?>,
    post: SnsPost,
) {
    scope.launch {
        runCatching { model.sns.toggleLike(post.shown.id) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { loadSnsProfile(model, handle, profile, missing, posts, cursor, error) }
            .onFailure { error.value = it.userMessage() }
    }
}

/** The like action of a profile row, bound to that post and the profile states. */
internal fun likeProfilePostAction(
    scope: CoroutineScope,
    model: AppModel,
    handle: String,
    post: SnsPost,
    profile: MutableState<SnsProfile?>,
    missing: MutableState<Boolean>,
    posts: MutableState<List<SnsPost>>,
    cursor: MutableState<Long?>,
    error: MutableState<String?>,
): () -> Unit = LikeSnsPostAction(post, scope, model, handle, profile, missing, posts, cursor, error)

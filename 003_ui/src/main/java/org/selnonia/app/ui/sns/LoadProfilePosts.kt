/*
 * Fetches one page of a profile's posts older than the given cursor, with a size argument of 20,
 * and merges the outcome into shared Compose state. On success the new posts are appended and the
 * cursor advances; on failure an error message is stored.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsPostPage
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * Load and append the next page of a SNS profile timeline.
 */
internal suspend fun loadProfilePosts(
    model: AppModel,
    profile: SnsProfile,
    before: Long,
    posts: MutableState<List<SnsPost>>,
    cursor: MutableState<Long?>,
    error: MutableState<String?>,
) {
    val result: Result<SnsPostPage> = runCatching {
        model.sns.profilePosts(profile.accountId, before, 20)
    }
    // Cancellation goes to rethrowIfCancelled before any state is written, so that check runs
    // ahead of the error message being set.
    result.exceptionOrNull()?.let { caught: Throwable -> rethrowIfCancelled(caught) }
    result.onSuccess { page: SnsPostPage ->
        val known: Set<Long> = posts.value.map { post: SnsPost -> post.id }
            .toSet()
        // Posts already shown are dropped by id and the earlier order is kept: with ids 5 and 6
        // shown and a page of 6 and 7, only 7 is appended.
        posts.value = posts.value + page.items.filter { post: SnsPost -> post.id !in known }
        // Only a successful load moves the cursor. A failed one leaves posts and cursor unchanged,
        // and success does not clear an earlier error.
        cursor.value = page.nextCursor
    }
    result.exceptionOrNull()?.let { caught: Throwable ->
        error.value = caught.userMessage()
    }
}

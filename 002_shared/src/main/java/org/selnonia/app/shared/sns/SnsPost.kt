/*
 * Serializable model of one social post with its counters and the viewer's flags. A repost carries
 * its original in repostOf, and the card content is resolved from it; withLike produces updated
 * copies instead of changing the post.
 */
package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

@Serializable
data class SnsPost(
    val id: Long = 0,
    val type: String? = null,
    val author: SnsAuthor? = null,
    val content: String? = null,
    val media: List<SnsMedia> = emptyList(),
    val replyToPostId: Long? = null,
    val replyToHandle: String? = null,
    val rootPostId: Long? = null,
    val quoted: SnsPost? = null,
    val link: SnsLinkPreview? = null,
    /** REPOST 일 때의 원글. */
    val repostOf: SnsPost? = null,
    val replyCount: Long = 0,
    val repostCount: Long = 0,
    val quoteCount: Long = 0,
    val likeCount: Long = 0,
    val viewCount: Long? = null,
    // viewer 상태
    val liked: Boolean = false,
    val reposted: Boolean = false,
    val bookmarked: Boolean = false,
    val mine: Boolean = false,
    val editable: Boolean = false,
    val deleted: Boolean = false,
    val hidden: Boolean = false,
    val unavailable: Boolean = false,
    val createdAt: String? = null,
    val editedAt: String? = null,
) {
    /**
     * This requires both the REPOST type and a non-null repostOf, so the !! in shown cannot throw.
     */
    val isRepost: Boolean get() = type == REPOST && repostOf != null
    /** 카드가 실제로 렌더하는 본문 — 리포스트면 원글, 아니면 자기 자신. */
    val shown: SnsPost get() = if (isRepost) repostOf!! else this
    /** 사라진 글 자리 — 삭제 · 숨김 · 볼 수 없음. */
    val gone: Boolean get() = deleted || hidden || unavailable

    /** 좋아요 상태와 수를 바꾼 사본 — 수는 0 밑으로 내려가지 않는다. */
    fun withLike(liked: Boolean): SnsPost = copy(
        liked = liked,
        likeCount = (likeCount + when {
            // Setting the current state again adds nothing. For example, a liked post with
            // likeCount 0 given false gives -1, which is clamped to 0.
            liked == this.liked -> 0L
            liked -> 1L
            else -> -1L
        }).coerceAtLeast(0),
    )

    /**
     * These are the values for type. Within this class, only REPOST is checked.
     */
    companion object {
        const val POST = "POST"
        const val REPLY = "REPLY"
        const val REPOST = "REPOST"
        const val QUOTE = "QUOTE"
    }
}

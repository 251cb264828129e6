/*
 * Represents one board post as an immutable serializable value. The subject and body are stored as
 * key/value entries in attributes rather than as fields, and the derived properties search that
 * list on every access. Like and scrap results are applied through copy, so the original instance
 * is left unchanged.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable
import org.selnonia.app.shared.model.AccountRef
import org.selnonia.app.shared.model.UploadFile
import org.selnonia.app.shared.rich.RichDocument
import org.selnonia.app.shared.rich.RichText

/**
 * Every field except id has a default, so deserialization accepts payloads that leave those fields
 * out.
 */
@Serializable
data class BoardDetail(
    val id: Long,
    val category: BoardCategoryRef? = null,
    val attributes: List<BoardAttribute> = emptyList(),
    val files: List<UploadFile> = emptyList(),
    val account: AccountRef? = null,
    val pinned: Boolean = false,
    val viewCount: Long = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val likeCount: Long = 0,
    val liked: Boolean = false,
    val scrapped: Boolean = false,
    // true면 작성자를 차단한 상태. 기본 false.
    val authorBlocked: Boolean = false,
) {
    /**
     * Uses the first attribute whose key is "subject". If there is no such attribute, the result
     * is an empty string instead of null.
     */
    val subject: String get() = attributes.find { it.key == "subject" }?.value.orEmpty()

    /** content attribute를 RichText로 파싱한다. */
    val document: RichDocument
        get() = RichText.parse(attributes.find { it.key == "content" }?.value)

    /** 좋아요 토글 결과를 반영한 사본을 만든다. */
    fun withLike(result: LikeResult): BoardDetail = copy(likeCount = result.likeCount, liked = result.liked)

    /** 스크랩 토글 결과를 반영한 사본을 만든다. */
    fun withScrap(result: ScrapResult): BoardDetail = copy(scrapped = result.scrapped)
}

/*
 * Serializable comment model whose replies nest as further comments, so a thread decodes as a
 * tree; its placeholder property picks substitute text from the deleted, hidden and blocked flags.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable
import org.selnonia.app.shared.model.AccountRef
import org.selnonia.app.shared.model.UploadFile

/**
 * 게시글 댓글 DTO.
 */
@Serializable
data class BoardComment(
    val id: Long,
    val content: String = "",
    val uploads: List<UploadFile> = emptyList(),
    val account: AccountRef? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val parentId: Long? = null,
    val replies: List<BoardComment> = emptyList(),
    val deleted: Boolean = false,
    val hidden: Boolean = false,
    val blocked: Boolean = false,
) {
    /** 본문 대신 보여줄 안내 문구 — 삭제, 숨김, 차단 순으로 확인하고 해당 없으면 null. */
    val placeholder: String?
        get() = when {
            // The first true branch wins, so a comment flagged both deleted and blocked shows the
            // deletion text.
            deleted -> "삭제된 댓글입니다."
            hidden -> "운영진이 가린 댓글입니다."
            blocked -> "차단한 회원의 댓글입니다."
            else -> null
        }
}

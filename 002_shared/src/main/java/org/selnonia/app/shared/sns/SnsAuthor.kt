package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/**
 * 글/댓글의 작성자 정보 묶음.
 */
@Serializable
data class SnsAuthor(
    val accountId: Long = 0,
    val handle: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val privateAccount: Boolean = false,
    val staff: Boolean = false,
) {
    /** 헤더/카드 한 줄 표시용 — [displayName] 우선 (공백이면 제외), 없으면 [handle] (`@handle` 형식), 둘 다 없으면 빈 문자열. */
    val name: String
        get() = when {
            // A blank displayName falls through to the handle, so a whitespace-only name is never
            // shown.
            !displayName.isNullOrBlank() -> displayName
            handle != null -> "@$handle"
            else -> ""
        }
}

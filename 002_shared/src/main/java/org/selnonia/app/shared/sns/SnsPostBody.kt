package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/** 새 포스트 작성 요청 바디. */
@Serializable
data class SnsPostBody(
    val content: String? = null,
    val mediaIds: List<Long>? = null,
    val rating: String = "GENERAL",
    /** 답글일 때만 원글 id, 일반 포스트는 null */
    val replyToPostId: Long? = null,
)

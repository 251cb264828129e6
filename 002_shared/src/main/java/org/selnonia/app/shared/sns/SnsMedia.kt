package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/** 글에 붙은 사진 하나. [url] 은 서버 기준 상대 주소일 수 있다. */
@Serializable
data class SnsMedia(
    val id: Long = 0,
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)

package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 이용자 본인 기능등급 (사유 비노출).
 * 역직렬화 시 응답에 없는 필드는 기본값으로 채워짐.
 */
@Serializable
data class SnsCapabilities(
    val enforce: Boolean = false,
    val staff: Boolean = false,
    val basic: Boolean = false,
    val media: Boolean = false,
    val longPost: Boolean = false,
    val insight: Boolean = false,
    val restricted: Boolean = false,
    val maxChars: Int = 280,
    val maxMedia: Int = 4,
    val hasProfile: Boolean = false,
    val suspendedUntil: String? = null,
)

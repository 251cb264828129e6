package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * 기록을 후기로 공개하는 데 동의했는지.
 *  - visible: 이 기록에 동의 토글을 보여 줄지
 *  - available: 지금 동의할 수 있는지
 *  - text: 함께 보여 줄 안내 문구
 */
@Serializable
data class ReviewConsentState(
    val visible: Boolean = false,
    val consented: Boolean = false,
    val available: Boolean = false,
    val text: String? = null,
)

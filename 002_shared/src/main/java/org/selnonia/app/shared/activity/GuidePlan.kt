package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/** 가입한 플랜 한 줄: 이름, 활동 요일, 인증 시간. */
@Serializable
data class GuidePlan(
    val planName: String? = null,
    val daysText: String = "",
    val windowText: String = "",
)

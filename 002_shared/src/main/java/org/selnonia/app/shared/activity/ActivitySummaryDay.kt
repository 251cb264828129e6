package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

// Сводка активности за один день; все поля необязательны.
@Serializable
data class ActivitySummaryDay(
    val date: String? = null,
    val result: String? = null,
    val total: Int = 0,
    val requiredTotal: Int = 0,
    val requiredPassed: Int = 0,
)

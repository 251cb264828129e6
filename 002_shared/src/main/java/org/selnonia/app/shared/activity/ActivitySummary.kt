/*
 * Holds per-day entries, streaks, pass/fail day counts and a pass rate; every field has a default,
 * so missing keys still decode.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ActivitySummary(
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val days: List<ActivitySummaryDay> = emptyList(),
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val passDays: Int = 0,
    val failDays: Int = 0,
    val passRate: Double? = null,
)

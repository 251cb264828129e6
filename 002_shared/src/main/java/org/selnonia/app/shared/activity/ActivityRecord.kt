/*
 * Holds one serializable activity entry whose times are kept as strings, and derives display
 * values and submission rules from them. Proof submission depends on an active subscription, a
 * status in ActivityStatus.ACCEPTS_PROOF and the time window, checked with SeoulTime.before.
 * Excuse submission depends on the subscription, its own status set and the excuse deadline. A
 * null window bound or deadline leaves that side unrestricted.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

@Serializable
data class ActivityRecord(
    val id: Long,
    val recordDate: String? = null,
    val activityGroupTitle: String? = null,
    val activityTitle: String? = null,
    val activityRequired: Boolean = false,
    val activityDescription: String? = null,
    val status: String? = null,
    val requiredCount: Int = 1,
    val proofCount: Int = 0,
    val windowStartAt: String? = null,
    val windowEndAt: String? = null,
    val excuseRecommendAt: String? = null,
    val excuseDeadlineAt: String? = null,
    val excuseText: String? = null,
    val submittedAt: String? = null,
    val judgedAt: String? = null,
    val judgeReason: String? = null,
) {
    val statusLabel: String
        get() = ActivityStatus.label(status)

    // The description holds "what / how", split on " / ".
    val about: String?
        get() = activityDescription?.substringBefore(" / ")?.takeIf { it.isNotBlank() }

    /**
     * The part after the separator is used only when the separator exists, so "Run / 5km" gives
     * about "Run" and how "5km", while "Run" gives how null.
     */
    val how: String?
        get() = activityDescription
            ?.takeIf { " / " in it }
            ?.substringAfter(" / ")
            ?.takeIf { it.isNotBlank() }

    // Timestamps carry the time of day at offset 11 (HH:mm).
    val allDay: Boolean
        get() {
            val start = windowStartAt ?: return false
            // A null end never equals the start's time, so allDay is false.
            val startTime = start.drop(11).take(5)
            return startTime == windowEndAt?.drop(11)?.take(5)
        }

    fun canSubmitProof(now: String, subscriptionActive: Boolean): Boolean {
        return subscriptionActive &&
            status in ActivityStatus.ACCEPTS_PROOF &&
            (windowStartAt == null || !SeoulTime.before(now, windowStartAt!!)) &&
            (windowEndAt == null || SeoulTime.before(now, windowEndAt!!))
    }

    fun canSubmitExcuse(now: String, subscriptionActive: Boolean): Boolean {
        return subscriptionActive &&
            status in ActivityStatus.ACCEPTS_EXCUSE &&
            (excuseDeadlineAt == null || SeoulTime.before(now, excuseDeadlineAt!!))
    }

    /**
     * Returns an empty string unless both bounds are present, then labels the before-start,
     * running and ended phases.
     */
    fun windowText(now: String): String {
        val start = windowStartAt ?: return ""
        val end = windowEndAt ?: return ""
        val range = if (allDay) "\uc885\uc77c"
        else start.drop(11).take(5) + "~" + end.drop(11).take(5)
        return when {
            SeoulTime.before(now, start) -> "$range \u00b7 \uc2dc\uc791 \uc804"
            SeoulTime.before(now, end) -> {
                // Both values are cut to their first 19 characters before the minute difference is
                // taken.
                val minutes = SeoulTime.minutesBetween(now.take(19), end.take(19))
                // 135 minutes splits into 2 and 15, while 45 shows only the minute count.
                val left = if (minutes >= 60) "${minutes / 60}\uc2dc\uac04 ${minutes % 60}\ubd84" else "${minutes}\ubd84"
                "$range \u00b7 $left \ub0a8\uc74c"
            }
            else -> "$range \u00b7 \ub9c8\uac10"
        }
    }
}

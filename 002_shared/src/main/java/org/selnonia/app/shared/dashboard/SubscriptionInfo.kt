/*
 * Holds one subscription record for serialization, with every field optional, and derives display
 * state from its status string: boolean flags classify the status, and the label and note
 * properties turn it into user-facing text.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInfo(
    val id: Long? = null,
    val sub: String? = null,
    val name: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val status: String? = null,
    val membershipPlan: PlanRef? = null,
    val reservation: SubscriptionReservation? = null,
    val cancelRequestedAt: String? = null,
    val pausedAt: String? = null,
) {
    val paused get() = status == "PAUSED"
    /**
     * A cancel request counts only while the status is still ACTIVE.
     */
    val endsAtPeriodEnd get() = status == "ACTIVE" && cancelRequestedAt != null
    val ended get() = status == "CANCELLED" || status == "EXPIRED"

    val statusLabel: String get() = when (status) {
        "ACTIVE" -> "이용 중"
        "PAUSED" -> "일시정지"
        "PENDING" -> "준비 중"
        "CANCELLED" -> "해지됨"
        "EXPIRED" -> "기간 끝남"
        else -> status ?: ""
    }

    /**
     * Strings shorter than ten characters give null; otherwise a yyyy-MM-dd prefix prints with
     * dots.
     */
    private val endDay: String? get() = endDate?.takeIf { it.length >= 10 }?.take(10)?.replace('-', '.')

    /**
     * The first matching branch wins, so pause outranks a pending cancellation.
     */
    val statusNote: String? get() = when {
        paused -> "일시정지 중이에요. 다시 시작되면 남은 기간이 이어져요."
        // Falls back to a dateless sentence when endDay is null.
        endsAtPeriodEnd -> endDay?.let { "${it}까지 이용하고 끝나요." } ?: "이용 기간이 끝나면 종료돼요."
        status == "PENDING" -> "이용 준비 중이에요."
        ended -> "이용 기간이 끝났어요."
        else -> null
    }
}

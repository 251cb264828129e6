/*
 * Holds one activity record's schedule window, excuse and judging details, submission flags,
 * proofs and events for kotlinx.serialization, and derives a status label and proof count.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so a payload carrying only id still decodes.
 */
@Serializable
data class ActivityRecordDetail(
    val id: Long,
    val recordDate: String? = null,
    val activityGroupTitle: String? = null,
    val activityTitle: String? = null,
    val activityRequired: Boolean = false,
    val activityDescription: String? = null,
    val planName: String? = null,
    val status: String? = null,
    val requiredCount: Int = 1,
    val windowStartAt: String? = null,
    val windowEndAt: String? = null,
    val excuseDeadlineAt: String? = null,
    val excuseText: String? = null,
    val judgeReason: String? = null,
    val canSubmitProof: Boolean = false,
    val canSubmitExcuse: Boolean = false,
    val proofs: List<ActivityProof> = emptyList(),
    val events: List<ActivityEvent> = emptyList(),
) {
    /**
     * Computed on each read from the raw status, which may be null.
     */
    val statusLabel: String
        get() = ActivityStatus.label(status)

    /**
     * Reads 0 when proofs is omitted.
     */
    val proofCount: Int
        get() = proofs.size
}

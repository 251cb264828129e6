/*
 * Sorts raw status strings into to-do, waiting and done sets, and maps each status to a display
 * label and a UI tone name.
 */
package org.selnonia.app.shared.activity

object ActivityStatus {
    val TODO = setOf("PENDING", "REJECTED", "ON_HOLD")
    val WAITING = setOf("SUBMITTED", "EXCUSE_SUBMITTED")
    val DONE = setOf("APPROVED", "EXCUSED", "MISSED")
    /**
     * Proof is accepted in every to-do and waiting status, but in no done status.
     */
    val ACCEPTS_PROOF = setOf("PENDING", "SUBMITTED", "REJECTED", "ON_HOLD", "EXCUSE_SUBMITTED")
    val ACCEPTS_EXCUSE = setOf("PENDING", "REJECTED", "ON_HOLD")

    /**
     * An unknown status falls back to its raw string, and null becomes an empty string.
     */
    fun label(status: String?): String = when (status) {
        "PENDING" -> "제출 전"
        "SUBMITTED" -> "검토 대기"
        "APPROVED" -> "인정"
        "REJECTED" -> "거절"
        "EXCUSED" -> "면제"
        "MISSED" -> "미제출 실패"
        "EXCUSE_SUBMITTED" -> "사유 검토 대기"
        "ON_HOLD" -> "보류"
        else -> status.orEmpty()
    }

    /**
     * Any unlisted value, including PENDING and null, gets "neutral".
     */
    fun tone(status: String?): String = when (status) {
        "APPROVED" -> "success"
        "EXCUSED" -> "success"
        "REJECTED" -> "error"
        "MISSED" -> "error"
        "SUBMITTED" -> "info"
        "EXCUSE_SUBMITTED" -> "info"
        "ON_HOLD" -> "warning"
        else -> "neutral"
    }
}

package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/** 증빙 캡처가 활동 창 안에서 찍혔는지 검사한다. */
@Serializable
data class ProofRule(
    val blockOutsideWindow: Boolean = false,
    val captureSlackMinutes: Int = 0,
) {
    /**
     * 창 밖 캡처를 거부해야 하는지 판정한다. 보수적이다 — 판정에 쓸 정보가 부족하면
     * (캡처 시각이 없거나, 창의 시작·종료 시각이 없으면) 거부하지 않는다.
     */
    fun rejects(record: ActivityRecord, takenIso: String?): Boolean {
        // With the default blockOutsideWindow = false, no capture is ever rejected.
        if (!blockOutsideWindow || takenIso == null) return false
        val start = record.windowStartAt ?: return false
        val end = record.windowEndAt ?: return false
        // Strict comparison, so a capture exactly captureSlackMinutes outside either edge of the
        // window is still accepted.
        return SeoulTime.minutesBetween(takenIso, start) > captureSlackMinutes
            || SeoulTime.minutesBetween(end, takenIso) > captureSlackMinutes
    }
}

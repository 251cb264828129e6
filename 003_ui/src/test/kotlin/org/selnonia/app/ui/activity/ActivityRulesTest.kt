/*
 * Unit checks of the rules on ActivityRecord and ProofRule, with no UI or server involved. Each
 * assertion feeds a fixed record and a local time string standing for "now". The record has a
 * 09:00–10:00 window and an excuse deadline of 12:00 on the next day.
 */
package org.selnonia.app.ui.activity

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ProofRule

/** The record rules the today list and the proof dialog rest on: windows, deadlines and capture checks, in Seoul time. */
class ActivityRulesTest {
    /**
     * The defaults give a PENDING record with a 09:00 to 10:00 window. Either end can be replaced,
     * or set to null for a window without an end.
     */
    private fun record(status: String = "PENDING", start: String? = "2026-05-29T09:00:00", end: String? = "2026-05-29T10:00:00") =
        ActivityRecord(1, status = status, windowStartAt = start, windowEndAt = end, excuseDeadlineAt = "2026-05-30T12:00:00")

    @Test
    fun proofIsOpenFromTheWindowStartUntilJustBeforeItsEnd() {
        // The window includes its start and excludes its end: 08:59:59 and 10:00:00 are refused,
        // 09:00:00 is accepted. Passing false as the second argument refuses proof even at 09:30,
        // inside the window.
        assertFalse(record().canSubmitProof("2026-05-29T08:59:59", true))
        assertTrue(record().canSubmitProof("2026-05-29T09:00:00", true))
        assertFalse(record().canSubmitProof("2026-05-29T10:00:00", true))
        assertFalse(record().canSubmitProof("2026-05-29T09:30:00", false))
        // A record whose excuse was already sent still takes proof; an APPROVED one does not.
        assertTrue(record("EXCUSE_SUBMITTED").canSubmitProof("2026-05-29T09:30:00", true))
        assertFalse(record("APPROVED").canSubmitProof("2026-05-29T09:30:00", true))
    }

    @Test
    fun excuseNeedsAnOpenStatusBeforeTheDeadline() {
        // The deadline is exclusive: one second before 12:00 the next day passes, and 12:00:00
        // itself fails. An excuse cannot be sent twice.
        assertTrue(record().canSubmitExcuse("2026-05-30T11:59:59", true))
        assertFalse(record().canSubmitExcuse("2026-05-30T12:00:00", true))
        assertFalse(record().canSubmitExcuse("2026-05-29T09:30:00", false))
        assertFalse(record("EXCUSE_SUBMITTED").canSubmitExcuse("2026-05-29T09:30:00", true))
    }

    @Test
    fun windowTextCountsDownToTheEnd() {
        assertEquals("09:00~10:00 · 시작 전", record().windowText("2026-05-29T08:00:00"))
        // From 09:35:30 to 10:00 is 24 min 30 s, and the text shows 24 minutes, so the leftover
        // seconds are dropped rather than rounded up.
        assertEquals("09:00~10:00 · 24분 남음", record().windowText("2026-05-29T09:35:30"))
        assertEquals("09:00~10:00 · 마감", record().windowText("2026-05-29T10:00:00"))
        // A window from midnight to the next midnight prints as 종일 instead of times. At 21:55, 2 h
        // 5 min remain.
        assertEquals("종일 · 2시간 5분 남음", record(start = "2026-05-29T00:00:00", end = "2026-05-30T00:00:00").windowText("2026-05-29T21:55:00"))
    }

    @Test
    fun proofRuleRefusesCapturesOutsideTheWindowAndItsSlack() {
        // With a 10 minute slack, captures from 08:50 to 10:10 inclusive are accepted, and one
        // minute further on either side is refused.
        val rule = ProofRule(blockOutsideWindow = true, captureSlackMinutes = 10)
        assertFalse(rule.rejects(record(), "2026-05-29T08:50:00"))
        assertTrue(rule.rejects(record(), "2026-05-29T08:49:00"))
        assertFalse(rule.rejects(record(), "2026-05-29T10:10:00"))
        assertTrue(rule.rejects(record(), "2026-05-29T10:11:00"))
        // A record without an end is never refused, and neither is any capture under a default
        // ProofRule, even one years away.
        assertFalse(rule.rejects(record(end = null), "2020-01-01T00:00:00"))
        assertFalse(ProofRule().rejects(record(), "2020-01-01T00:00:00"))
    }
}

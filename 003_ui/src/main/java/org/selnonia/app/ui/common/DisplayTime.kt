package org.selnonia.app.ui.common

import org.selnonia.app.shared.activity.SeoulTime

/**
 * 알림 시각의 KST 표시 규칙. 입력은 KST 문자열
 * ('yyyy-MM-ddTHH:mm:ss', 뒤에 'Z'/오프셋이 붙을 수 있음)이라 **계산 없이 바로 쓴다**.
 * 날짜 라이브러리 없이 문자열 절단만으로 처리.
 */
object DisplayTime {
    private const val DAY_MINUTES = 1440L // 하루(24시간)의 분 수

    /** "10:42"(오늘) / "07-14"(이전). 형식이 어긋나면 빈 문자열. */
    fun short(iso: String?, now: String = SeoulTime.nowIso()): String {
        if (!valid(iso)) return ""
        return if (iso!!.take(10) == now.take(10)) iso.substring(11, 16) else iso.substring(5, 10)
    }

    /** "2026.07.14 10:42". 형식이 어긋나면 빈 문자열. */
    fun full(iso: String?): String {
        if (!valid(iso)) return ""
        return "${iso!!.substring(0, 10).replace('-', '.')} ${iso.substring(11, 16)}"
    }

    /** iso가 now 기준 지난 24시간 이내면 true. 형식이 어긋나면 false. */
    fun isNew(iso: String?, now: String = SeoulTime.nowIso()): Boolean {
        if (!valid(iso)) return false
        // take(19) drops any trailing 'Z' or offset, since the text is already KST.
        val diff = SeoulTime.minutesBetween(iso!!.take(19), now)
        // A future time gives a negative diff and is not new. Exactly 1440 minutes is excluded.
        return diff in 0..<DAY_MINUTES
    }

    /**
     * until까지 남은 **올림 일수**. 날짜 경계 절단이 아니라
     * now→until 분차를 1440으로 올림 나눗셈한다.
     * 이미 0 이하면 0, 불량 입력은 null.
     */
    fun daysLeft(until: String?, now: String = SeoulTime.nowIso()): Int? {
        if (!valid(until)) return null
        val diff = SeoulTime.minutesBetween(now, until!!.take(19))
        if (diff <= 0) return 0
        // Ceiling division: 1441 minutes gives (1441 + 1439) / 1440 = 2 days, and 1 minute gives
        // 1.
        return ((diff + DAY_MINUTES - 1) / DAY_MINUTES).toInt()
    }

    /**
     * This check makes the fixed substring indices used above safe. Digits are not checked.
     */
    private fun valid(iso: String?): Boolean =
        iso != null && iso.length >= 19 && iso[10] == 'T'
}

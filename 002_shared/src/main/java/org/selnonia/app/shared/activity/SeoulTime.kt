/*
 * Handles server timestamps as Seoul local times, using only their first 19 characters. before
 * compares that fixed-width text directly; minutesBetween parses and truncates, so 10:00:00 to
 * 10:01:59 gives 1, and the reverse gives -1.
 */
package org.selnonia.app.shared.activity

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 서버 시각은 서울 기준 'yyyy-MM-ddTHH:mm:ss' 문자열이다. 앞 19자만 본다.
 */
object SeoulTime {
    private val ZONE = ZoneId.of("Asia/Seoul")
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** 지금 서울 시각. */
    fun nowIso(): String = LocalDateTime.now(ZONE).format(FORMAT)

    /** a 가 b 보다 앞서면 true. */
    fun before(a: String, b: String): Boolean = a.take(19) < b.take(19)

    /** a 에서 b 까지의 분(b 가 앞서면 음수). */
    fun minutesBetween(a: String, b: String): Long =
        Duration.between(parse(a), parse(b)).toMinutes()

    private fun parse(iso: String): LocalDateTime = LocalDateTime.parse(iso.take(19), FORMAT)
}

package org.selnonia.app.ui.media

/** mp4/mov 박스(ISO BMFF) 1개 — 위치·크기·타입. */
class Box(val pos: Long, val size: Long, val header: Int, val type: String) {
    val payload get() = pos + header
    /**
     * Exclusive end: pos 100 and size 24 give 124, the first byte after the box.
     */
    val end get() = pos + size
    /** 타입 문자열 → 비교용 정수(각 문자의 하위 바이트를 이어 붙임). */
    val index get() = type.fold(0L) { a, c -> (a shl 8) or (c.code.toLong() and 0xFF) }
}

package org.selnonia.app.ui.media

/** ISO 촬영시각 → "5/29 09:48" (연 제외). 16자 미만이면 그대로 반환. */
fun captureDisplay(iso: String): String {
    if (iso.length < 16) return iso
    // Month and day drop leading zeros, so "2026-05-29T09:48" becomes "5/29 09:48".
    val m = iso.substring(5, 7).trimStart('0')
    val d = iso.substring(8, 10).trimStart('0')
    val t = iso.substring(11, 16)
    return "$m/$d $t"
}

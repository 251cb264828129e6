package org.selnonia.app.ui.media

/**
 * [offset]에서 시작하는 바이트 조각.
 *
 * [bytes]는 복사하지 않고 배열을 그대로 쥔다.
 */
class Patch(
    val offset: Long,
    val bytes: ByteArray,
) {
    /**
     * End is exclusive: offset 10 with 4 bytes gives 14.
     */
    val end: Long get() = offset + bytes.size
}

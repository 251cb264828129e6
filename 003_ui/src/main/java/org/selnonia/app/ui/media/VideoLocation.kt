package org.selnonia.app.ui.media

import com.drew.lang.ByteArrayReader
import com.drew.metadata.Metadata
import com.drew.metadata.exif.ExifReader
import com.drew.metadata.exif.GpsDirectory
import org.selnonia.app.shared.file.UploadSource

/**
 * 업로드 영상에서 위치정보를 지운다. 32비트, 64비트 확장, 길이 0 상자 크기를 모두 해석한다.
 * 위치 상자가 아닌 상자는 한 바이트도 바꾸지 않고, 가린 상자도 길이를 그대로 둬서 다른 상자의 오프셋이 흔들리지 않는다.
 */
object VideoLocation {
    const val MAX_BYTES: Long = 2L * 1024 * 1024 * 1024

    private const val MAX_CHECK_BYTES = 64L * 1024 * 1024

    // 한 번에 비우거나 통째로 읽는 메타데이터 상자의 상한.
    private const val MAX_CLEARED_BYTES = 16L * 1024 * 1024
    private val FREE = "free".toByteArray(Charsets.US_ASCII)
    private val CONTAINERS = setOf("moov", "trak", "udta")
    private val LOCATION_BOXES = setOf("©xyz", "loci", "XMP_")
    private val XMP_UUID =
        byteArrayOf(
            0xbe.toByte(),
            0x7a.toByte(),
            0xcf.toByte(),
            0xcb.toByte(),
            0x97.toByte(),
            0xa9.toByte(),
            0x42,
            0xe8.toByte(),
            0x9c.toByte(),
            0x71,
            0x99.toByte(),
            0x94.toByte(),
            0x91.toByte(),
            0xe3.toByte(),
            0xaf.toByte(),
            0xac.toByte(),
        )
    private val TIMED_LOCATION = setOf("gpmd", "camm")
    private val LOCATION_WORDS = "(?i)latitude|longitude|exifgps|gpsinfo".toRegex()
    private val EXIF_ID = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)
    /**
     * This matches a prefixed name such as "exif:GPSLatitude" followed by '=' or '>', that is, an
     * attribute or an element.
     */
    private val XMP_GPS = """[\w.-]{1,64}:(?i:gps)\w{0,64}\s{0,16}(=|>)""".toRegex()

    // ISO 6709 좌표 문자열: 위도, 경도, 선택 고도, 선택 CRS 뒤에 '/' 가 온다.
    private val ISO6709 = ("""[+-]\d{1,3}+(?:\.\d{1,16}+)?[+-]\d{1,3}+(?:\.\d{1,16}+)?""" +
        """(?:[+-]\d{1,8}+(?:\.\d{1,16}+)?)?(?:CRS[\w:]{0,64}+)?/""").toRegex()

    /** 제거 뒤 결과를 다시 읽어 위치 값이 남지 않았는지 확인한다. 남았거나 확인할 수 없으면 예외를 던진다. */
    internal suspend fun locationFree(source: UploadSource): PatchedSource {
        val patches = mutableListOf<Patch>()
        val regions = mutableListOf<Box>()
        val top = children(source, 0L, source.size)
        // A file with no top-level moov is rejected.
        if (top.none { it.type == "moov" }) error("moov 없음")
        for (box in top) {
            when {
                // moov is not itself a region. Only the udta and meta boxes beneath it are.
                box.type == "moov" -> container(source, box, patches, regions, bound = false)
                box.type == "udta" -> {
                    regions += box
                    container(source, box, patches, regions, bound = true)
                }
                box.type == "meta" -> {
                    regions += box
                    meta(source, box, patches, regions)
                }
                // moov 밖 최상위 XMP uuid 도 가린다.
                isXmpUuid(source, box) -> clear(box, patches)
            }
        }
        // moov 안 트랙에 시간 위치 메타데이터 트랙이 있으면 실패한다.
        top.filter { it.type == "moov" }.forEach { timedMetadata(source, it) }
        val out = PatchedSource(source, patches.toList())
        // 최상위 moov, meta, udta, uuid 를 다시 읽어 XMP GPS 값이 한 군데라도 남았으면 실패한다.
        for (box in top.filter { it.type == "moov" || it.type == "meta" || it.type == "udta" || it.type == "uuid" }) {
            check(!(XMP_GPS.containsMatchIn(readText(out, box)))) { "XMP GPS 가 남았다" }
        }
        // 위치 영역으로 잡힌 상자와 최상위 uuid 상자를 다시 읽어 검사한다.
        val checked = regions + top.filter { it.type == "uuid" }
        for (box in checked) {
            val bytes = readBox(out, box)
            val text = String(bytes, Charsets.ISO_8859_1)
            check(!LOCATION_WORDS.containsMatchIn(text)) { "${box.type} 에 위치 글자가 있다" }
            check(!(embeddedExifGps(bytes))) { "${box.type} 안 EXIF 에 GPS 가 있다" }
        }
        // 위치 영역에 남은 ISO 6709 좌표 문자열은 상자 길이를 건드리지 않게 숫자만 0 으로 덮는다.
        val scrub = mutableListOf<Patch>()
        for (box in regions) {
            val bytes = readBox(out, box)
            for (m in ISO6709.findAll(String(bytes, Charsets.ISO_8859_1))) {
                // The text is decoded as ISO-8859-1, which maps one char to each byte, so match
                // indices are byte offsets into the box.
                val digits = bytes.copyOfRange(m.range.first, m.range.last + 1)
                // Bytes 49..57 are ASCII '1' to '9' and become '0'. Signs, dots, "CRS" and '/'
                // stay, so "+37.5-122.4/" becomes "+00.0-000.0/" with the same length.
                digits.indices.forEach { i -> if (digits[i].toInt() in 49..57) digits[i] = 48 }
                scrub += Patch(box.pos + m.range.first, digits)
            }
        }
        // The scrub bytes were read from out, so they already contain the earlier patches. The
        // checks above ran on out, before this scrub.
        return if (scrub.isEmpty()) out else PatchedSource(source, patches + scrub)
    }

    private suspend fun readBox(source: UploadSource, box: Box): ByteArray {
        // 큰 상자를 통째로 읽지 않게 상한을 둔다.
        if (box.size > MAX_CHECK_BYTES) error("${box.type} 상자가 너무 크다")
        return source.read(box.pos, box.size.toInt())
    }

    private suspend fun readText(source: UploadSource, box: Box): String = String(readBox(source, box), Charsets.ISO_8859_1)

    /** 트랙의 표본 설명에 gpmd, camm, 또는 위치 키가 든 mebx 항목이 있으면 실패한다. */
    private suspend fun timedMetadata(source: UploadSource, moov: Box) {
        for (trak in children(source, moov.payload, moov.end).filter { it.type == "trak" }) {
            val stsd = path(source, trak, arrayOf("mdia", "minf", "stbl", "stsd")) ?: continue
            check(stsd.size <= MAX_CLEARED_BYTES) { "stsd 상자가 너무 크다" }
            // The stsd payload starts with 4 bytes of version/flags and a 4-byte entry count
            // before the sample entries.
            check(stsd.payload + 8 <= stsd.end) { "stsd 가 잘렸다" }
            for (entry in children(source, stsd.payload + 8, stsd.end)) {
                if (entry.type in TIMED_LOCATION) error("${entry.type} 위치 트랙이 있다")
                if (entry.type == "mebx") {
                    // Lowercasing the text lets "GPS" and "Location" match as well.
                    val text = readText(source, entry).lowercase()
                    check(!("location" in text || "gps" in text)) { "mebx 위치 트랙이 있다" }
                }
            }
        }
    }

    private suspend fun path(
        source: UploadSource,
        box: Box,
        types: Array<String>,
    ): Box? {
        var current = box
        for (type in types) {
            current = children(source, current.payload, current.end).firstOrNull { it.type == type } ?: return null
        }
        return current
    }

    private suspend fun container(
        source: UploadSource,
        box: Box,
        patches: MutableList<Patch>,
        regions: MutableList<Box>,
        bound: Boolean,
    ) {
        for (child in children(source, box.payload, box.end)) {
            val inside = bound || child.type == "udta" || child.type == "meta"
            // Only the outermost udta or meta is recorded as a region. Once bound is true, its
            // descendants lie inside that recorded box.
            if (inside && !bound) regions += child
            when {
                child.type in CONTAINERS -> container(source, child, patches, regions, inside)
                child.type == "meta" -> meta(source, child, patches, regions)
                child.type in LOCATION_BOXES -> clear(child, patches)
                isXmpUuid(source, child) -> clear(child, patches)
            }
        }
    }

    private suspend fun meta(
        source: UploadSource,
        box: Box,
        patches: MutableList<Patch>,
        regions: MutableList<Box>,
    ) {
        // payload+4 에 hdlr 형식이 보이면 version/flags 없이 곧장 자식이 오는 형태이고,
        // 아니면 FullBox 라 앞의 version/flags 4바이트를 건너뛴다.
        val head = box.payload + 8 <= box.end && latin1(source.read(box.payload + 4, 4)) == "hdlr"
        val firstChild = if (head) box.payload else box.payload + 4
        val kids = children(source, firstChild, box.end)

        // keys 의 항목별 이름으로 어느 ilst 칸이 위치 값인지 짚는다.
        val keys = kids.firstOrNull { it.type == "keys" }
        // Without a keys box, ilst items are cleared only when their type is in LOCATION_BOXES.
        val locationKeys = keys?.let { locationKeys(source, it) } ?: emptySet()

        for (child in kids) {
            when {
                child.type == "ilst" -> {
                    for (item in children(source, child.payload, child.end)) {
                        if (item.type in LOCATION_BOXES || item.index in locationKeys) {
                            clear(item, patches)
                        }
                    }
                }
                child.type in LOCATION_BOXES -> clear(child, patches)
                // meta 아래의 XMP uuid 도 위치 상자와 같이 가린다.
                isXmpUuid(source, child) -> clear(child, patches)
                // meta 안의 컨테이너는 위치 영역 안으로 보고 내려간다.
                child.type in CONTAINERS -> container(source, child, patches, regions, bound = true)
            }
        }
    }

    /** keys 항목 중 이름에 "location" 이 든 자리 번호를 돌려준다. */
    private suspend fun locationKeys(
        source: UploadSource,
        keys: Box,
    ): Set<Long> {
        // 한 번에 읽기 전에 크기 상한을 건다.
        check(keys.size <= MAX_CLEARED_BYTES) { "keys 상자가 너무 크다" }
        val bytes = source.read(keys.payload, (keys.end - keys.payload).toInt())
        check(bytes.size >= 8) { "keys 가 잘렸다" }
        // The payload holds 4 bytes of version/flags and then the entry count, so entries start at
        // offset 8.
        val count = u32(bytes, 4)
        val out = mutableSetOf<Long>()
        var p = 8
        // Key numbers start at 1. A count of 0 gives no entries.
        for (i in 1L..count) {
            check(p + 8 <= bytes.size) { "keys 가 잘렸다" }
            val len = u32(bytes, p).toInt()
            // Requiring len >= 8 keeps the name length non-negative and makes p advance.
            check(len >= 8 && p + len <= bytes.size) { "keys 항목 길이가 맞지 않는다" }
            // Each entry has a 4-byte size and 4 bytes this code skips, then a name of len - 8
            // bytes.
            val name = String(bytes, p + 8, len - 8, Charsets.ISO_8859_1).lowercase()
            if ("location" in name) out += i
            p += len
        }
        return out
    }

    private suspend fun isXmpUuid(
        source: UploadSource,
        box: Box,
    ): Boolean = box.type == "uuid" && box.payload + 16 <= box.end &&
        source.read(box.payload, 16).contentEquals(XMP_UUID)

    private fun clear(
        box: Box,
        patches: MutableList<Patch>,
    ) {
        // 한 번에 큰 배열을 만들지 않게 상한을 건다.
        check(box.size <= MAX_CLEARED_BYTES) { "비운 상자가 너무 크다" }
        // 상자 형식을 free 로 바꾸고 payload 를 0 으로 채워 상자 길이는 그대로 둔다(상대 오프셋 보존).
        patches += Patch(box.pos + 4, FREE)
        if (box.end > box.payload) {
            patches += Patch(box.payload, ByteArray((box.end - box.payload).toInt()))
        }
    }

    private suspend fun children(
        source: UploadSource,
        start: Long,
        end: Long,
    ): List<Box> {
        val out = mutableListOf<Box>()
        var pos = start
        // A tail shorter than 8 bytes is not read as a box.
        while (pos + 8 <= end) {
            // Up to 16 bytes are read so that a 64-bit size fits. Near the parent end fewer bytes
            // come back, which the size-1 case checks.
            val head = source.read(pos, minOf(16, end - pos).toInt())
            var size = u32(head, 0)
            val type = latin1(head.copyOfRange(4, 8))
            var header = 8
            when (size) {
                1L -> {
                    check(head.size >= 16) { "64비트 길이가 잘렸다" }
                    size = u64(head, 8)
                    header = 16
                }
                // A size of 0 means the box runs to the end of its parent.
                0L -> size = end - pos
            }
            // 상자 크기가 헤더보다 작거나 부모 범위를 넘으면 실패한다.
            check(size >= header && pos + size <= end) { "상자 길이가 맞지 않는다: $type" }
            out += Box(pos, size, header, type)
            pos += size
        }
        return out
    }

    private fun u32(
        b: ByteArray,
        o: Int,
    ): Long =
        ((b[o].toLong() and 0xff) shl 24) or
            ((b[o + 1].toLong() and 0xff) shl 16) or
            ((b[o + 2].toLong() and 0xff) shl 8) or
            (b[o + 3].toLong() and 0xff)

    private fun u64(
        b: ByteArray,
        o: Int,
    ): Long = (u32(b, o) shl 32) or u32(b, o + 4)

    private fun latin1(b: ByteArray): String = String(b, Charsets.ISO_8859_1)

    /**
     * 바이트 안의 각 `Exif\0\0` 뒤를 metadata-extractor 로 읽어 GPS 태그가 있으면 true 를 돌려준다.
     * 읽기에 실패하면 확인할 수 없으니 안전 쪽으로 true 를 돌려준다.
     */
    private fun embeddedExifGps(bytes: ByteArray): Boolean {
        var i = indexOf(bytes, EXIF_ID, 0)
        while (i >= 0) {
            val md = Metadata()
            val tiff = ByteArrayReader(bytes)
            // The TIFF data starts right after the six-byte Exif header.
            val ok = runCatching { ExifReader().extract(tiff, md, i + EXIF_ID.size) }.isSuccess
            if (!ok) return true // 읽다 실패하면 확인 불가로 본다.
            if (md.getDirectoriesOfType(GpsDirectory::class.java).any { it.tagCount > 0 }) return true
            // Searching again from i + 1 checks every Exif block, not only the first.
            i = indexOf(bytes, EXIF_ID, i + 1)
        }
        return false
    }

    private fun indexOf(
        haystack: ByteArray,
        needle: ByteArray,
        from: Int,
    ): Int {
        // If the haystack is shorter than the needle, or from is past the last start, the range is
        // empty and -1 is returned.
        outer@ for (idx in from..(haystack.size - needle.size)) {
            for (k in needle.indices) if (haystack[idx + k] != needle[k]) continue@outer
            return idx
        }
        return -1
    }
}

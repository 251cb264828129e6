/*
 * Strips location-bearing metadata from WebP, PNG, GIF and JPEG bytes by walking each format's
 * segments or chunks and copying only the parts it keeps, and reports whether a photo may still
 * carry location. For JPEG, firstImage first cuts the stream down to the first image and drops
 * selected segments, then jpeg rewrites EXIF without GPS and removes XMP and IPTC through Commons
 * Imaging. hasLocation combines metadata-extractor GPS directories, jpegHasExtra's structural
 * checks and a regex over the raw bytes, and answers true whenever parsing fails. HEIC can first
 * be turned into JPEG with macOS sips.
 */
package org.selnonia.app.ui.media

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.GpsDirectory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.apache.commons.imaging.Imaging
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet

/**
 * 사진에서 위치 자료를 지운다 ([strip]).
 * JPEG 는 게인맵/MPF/멀티픽처처럼 위치 자료를 더 숨길 수 있는 보조 이미지가 붙어 있는지 [jpegHasExtra] 로 가려낸다.
 */
internal object PhotoLocation {
    /**
     * True only when the whole prefix fits before end and matches byte for byte, so a match can
     * never run past a segment's end.
     */
    private fun startsWith(bytes: ByteArray, at: Int, end: Int, prefix: ByteArray): Boolean =
        end - at >= prefix.size && prefix.indices.all { bytes[at + it] == prefix[it] }

    /**
     * Matching is exact, so the extension must be lower case without a dot; "JPG" or ".png" gives
     * null, meaning the format is not handled.
     */
    fun strip(bytes: ByteArray, extension: String): ByteArray? = when (extension) {
        "webp" -> webp(bytes)
        "png" -> png(bytes)
        "gif" -> gif(bytes)
        "jpg", "jpeg" -> jpeg(bytes)
        else -> null
    }

    /** 첫 이미지만 남기고 GPS EXIF, XMP, IPTC 를 지운 JPEG 를 돌려준다. */
    fun jpeg(bytes: ByteArray): ByteArray {
        // firstImage runs first, so trailing images and dropped segments never reach the metadata
        // parser.
        var out = firstImage(bytes)
        val exif = (Imaging.getMetadata(out) as? JpegImageMetadata)?.exif
        if (exif != null) {
            val old = exif.outputSet
            // EXIF is rewritten only when a GPS directory or the GPSINFO pointer exists; otherwise
            // the EXIF bytes are left unchanged.
            if (old.gpsDirectory != null || old.findField(ExifTagConstants.EXIF_TAG_GPSINFO) != null) {
                val set = TiffOutputSet(old.byteOrder)
                // -3 은 GPS 디렉터리 종류다.
                old.directories.filter { it.type != -3 }.forEach(set::addDirectory)
                // The pointer tag is removed too, so no entry refers to the GPS directory that was
                // left out.
                set.removeField(ExifTagConstants.EXIF_TAG_GPSINFO)
                out = ByteArrayOutputStream().also { ExifRewriter().updateExifMetadataLossless(out, it, set) }.toByteArray()
            }
        }
        // XMP and IPTC removal runs on every JPEG, including ones without EXIF.
        out = ByteArrayOutputStream().also { JpegXmpRewriter().removeXmpXml(out, it) }.toByteArray()
        out = ByteArrayOutputStream().also { JpegIptcRewriter().removeIptc(out, it) }.toByteArray()
        return out
    }

    /**
     * 첫 번째 이미지 종료(EOI)까지만 JPEG 본문을 취하고 이후의 모든 데이터는 버린다.
     * [dropSegment] 가 고른 조각도 뺀다.
     * @return 첫 번째 이미지만 담은 JPEG. 첫 번째 이미지 자체가 손상되면 예외가 난다.
     */
    fun firstImage(bytes: ByteArray): ByteArray {
        // SOI is copied as is; a later SOI or marker 00 is treated as corruption.
        require(bytes.size >= 4 && bytes[0].toInt().and(0xFF) == 0xFF && bytes[1].toInt().and(0xFF) == SOI) { "JPEG 가 아니다" }
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 2)
        var offset = 2
        while (true) {
            require(offset + 1 < bytes.size && bytes[offset].toInt().and(0xFF) == 0xFF) { "JPEG 표시가 아니다" }
            // Extra FF fill bytes are skipped and not copied: for FF FF FF E1 at 10, offset moves
            // to 12 and marker E1 is read at 13.
            while (offset + 1 < bytes.size && bytes[offset + 1].toInt().and(0xFF) == 0xFF) offset++
            require(offset + 1 < bytes.size) { "JPEG 가 잘렸다" }
            val marker = bytes[offset + 1].toInt().and(0xFF)
            // EOI ends the copy, and everything after it is discarded, which is what lets
            // jpegHasExtra compare sizes.
            if (marker == EOI) {
                out.write(bytes, offset, 2)
                return out.toByteArray()
            }
            // TEM and RST stand alone with no length field, so only the two marker bytes are
            // copied.
            if (marker == TEM || marker in RST) {
                out.write(bytes, offset, 2)
                offset += 2
                continue
            }
            if (marker == SOI || marker == 0) error("JPEG 표시가 맞지 않는다")
            require(offset + 4 <= bytes.size) { "JPEG 조각이 잘렸다" }
            // The big-endian length counts itself but not the marker: FF E1 00 10 at offset 20
            // spans bytes 20..37, and the next marker is at 38.
            val length = bytes[offset + 2].toInt().and(0xFF) shl 8 or bytes[offset + 3].toInt().and(0xFF)
            require(length >= 2 && offset + 2 + length <= bytes.size) { "JPEG 조각 길이가 맞지 않는다" }
            val segmentEnd = offset + 2 + length
            if (!dropSegment(bytes, marker, offset + 4, segmentEnd)) out.write(bytes, offset, segmentEnd - offset)
            offset = segmentEnd
            // Entropy-coded data after SOS has no length, so it is scanned for the next real
            // marker.
            if (marker == SOS) {
                var scan = offset
                while (true) {
                    check(scan + 1 < bytes.size) { "JPEG 그림 자료가 끝나지 않는다" }
                    if (bytes[scan].toInt().and(0xFF) != 0xFF) {
                        scan++
                        continue
                    }
                    val next = bytes[scan + 1].toInt().and(0xFF)
                    // FF 00 is a stuffed data byte, FF FF is fill and RST markers sit inside scan
                    // data; any other FF xx ends the scan. FF FF advances by one so the second FF
                    // is checked again.
                    if (next != 0x00 && next != 0xFF && next !in RST) break
                    scan += if (next == 0xFF) 1 else 2
                }
                // Scan data, including stuffing and RST markers, is copied unchanged, and the
                // outer loop resumes at the marker that ended it.
                out.write(bytes, offset, scan - offset)
                offset = scan
            }
        }
    }

    /** 확장 XMP, 보조 이미지(MPF/게인맵)를 실은 조각과 APP11 조각은 버린다. */
    private fun dropSegment(bytes: ByteArray, marker: Int, payload: Int, end: Int): Boolean = when (marker) {
        APP1 -> startsWith(bytes, payload, end, XMP_EXTENSION_ID)
        APP2 -> startsWith(bytes, payload, end, MPF_ID) || startsWith(bytes, payload, end, ISO_GAIN_MAP_ID)
        // APP11 is dropped whatever its content.
        APP11 -> true
        else -> false
    }

    /** 읽을 수 없거나, 첫 이미지 밖에 자료가 있거나, EXIF 가 더 있거나, 붙은 ftyp 상자가 있으면 true. */
    fun jpegHasExtra(bytes: ByteArray): Boolean {
        // A JPEG that cannot be parsed counts as having extra data, so callers treat it as
        // possibly carrying location.
        val clean = runCatching { firstImage(bytes) }.getOrNull() ?: return true
        // firstImage only ever removes bytes, so any size difference means trailing data or a
        // dropped segment.
        if (clean.size != bytes.size) return true
        val exifPayload = firstExifPayload(bytes)
        // Every "Exif\0\0" in the file, including inside scan data, must be the one payload found
        // before the scan; any other match returns true.
        var found = indexOf(bytes, EXIF_ID, 0)
        while (found >= 0) {
            if (found != exifPayload) return true
            found = indexOf(bytes, EXIF_ID, found + 1)
        }
        // The search starts at 4 so the preceding four bytes can be read as a big-endian box size;
        // a size of 8 to 1024 is taken as a box header.
        found = indexOf(bytes, FTYP, 4)
        while (found >= 0) {
            val size = ByteBuffer.wrap(bytes, found - 4, 4).int
            if (size in 8..FTYP_MAX_SIZE) return true
            found = indexOf(bytes, FTYP, found + 1)
        }
        return false
    }

    /** 스캔 앞의 첫 EXIF APP1 조각의 자료 시작 위치. 없으면 -1. */
    private fun firstExifPayload(bytes: ByteArray): Int {
        var offset = 2
        // Walks header segments from just after SOI and stops at SOS, EOI or the first byte that
        // is not FF.
        while (offset + 4 <= bytes.size && bytes[offset].toInt().and(0xFF) == 0xFF) {
            val marker = bytes[offset + 1].toInt().and(0xFF)
            if (marker == EOI || marker == SOS) return -1
            val length = bytes[offset + 2].toInt().and(0xFF) shl 8 or bytes[offset + 3].toInt().and(0xFF)
            // The returned offset points at "Exif", the same position indexOf reports for this
            // segment.
            if (marker == APP1 && startsWith(bytes, offset + 4, offset + 2 + length, EXIF_ID)) return offset + 4
            offset += 2 + length
        }
        return -1
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int {
        // If the pattern is longer than bytes, the range is empty and the result is -1.
        for (at in from..bytes.size - pattern.size) if (startsWith(bytes, at, bytes.size, pattern)) return at
        return -1
    }

    fun png(bytes: ByteArray): ByteArray {
        require(bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)) { "PNG 가 아니다" }
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 8)
        var offset = 8
        while (offset < bytes.size) {
            // A chunk is length, type, data and CRC, hence 12 plus length; the check uses Long so
            // a large length cannot wrap.
            require(offset + 12 <= bytes.size) { "PNG 덩어리가 잘렸다" }
            val length = ByteBuffer.wrap(bytes, offset, 4).int
            require(length >= 0 && offset + 12L + length <= bytes.size) { "PNG 덩어리 길이가 맞지 않는다" }
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            // Chunks are dropped whole; kept chunks are copied unchanged, so their CRCs stay
            // valid.
            if (type !in PNG_METADATA) out.write(bytes, offset, 12 + length)
            offset += 12 + length
            // Bytes after IEND are not copied.
            if (type == "IEND") break
        }
        return out.toByteArray()
    }

    fun webp(bytes: ByteArray): ByteArray {
        require(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP") { "WebP 가 아니다" }
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 12)
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val type = String(bytes, offset, 4, Charsets.US_ASCII)
            // The little-endian size excludes the 8-byte header, and odd sizes carry one pad byte:
            // a 13-byte chunk takes 8 + 14 = 22 bytes.
            val length = ByteBuffer.wrap(bytes, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val paddedLength = length.toLong() + (length and 1)
            require(length >= 0 && offset + 8L + paddedLength <= bytes.size) { "WebP 덩어리 길이가 맞지 않는다" }
            if (type != "EXIF" && type != "XMP ") {
                val chunk = bytes.copyOfRange(offset, offset + 8 + paddedLength.toInt())
                // The chunk is copied before its flag byte is edited, so the input array is left
                // untouched; clearing these flags matches the removed chunks.
                if (type == "VP8X" && length >= 1) chunk[8] = (chunk[8].toInt() and (VP8X_EXIF or VP8X_XMP).inv()).toByte()
                out.write(chunk)
            }
            offset += 8 + paddedLength.toInt()
        }
        val stripped = out.toByteArray()
        // The RIFF size counts every byte after the first 8; a trailing piece shorter than a chunk
        // header is not copied.
        ByteBuffer.wrap(stripped, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(stripped.size - 8)
        return stripped
    }

    fun gif(bytes: ByteArray): ByteArray {
        require(bytes.size >= 13 && String(bytes, 0, 3, Charsets.US_ASCII) == "GIF") { "GIF 가 아니다" }
        val out = ByteArrayOutputStream(bytes.size)
        val packed = bytes[10].toInt().and(0xFF)
        // Bit 7 of the packed byte flags a color table of 3 * 2^(n+1) bytes: packed 0xF7 gives
        // 768, so blocks start at 781.
        var offset = 13 + if (packed and 0x80 != 0) 3 * (2 shl (packed and 7)) else 0
        require(offset <= bytes.size) { "GIF 색상표가 잘렸다" }
        out.write(bytes, 0, offset)
        while (offset < bytes.size) {
            when (bytes[offset].toInt().and(0xFF)) {
                0x21 -> {
                    val label = bytes.getOrNull(offset + 1)?.toInt()?.and(0xFF) ?: error("GIF 확장이 잘렸다")
                    val start = offset
                    offset = skipSubBlocks(bytes, offset + 2)
                    // && binds tighter than ||, so comment extensions are always dropped,
                    // application extensions only when the identifier is XMP, and all others are
                    // kept.
                    val metadata = label == 0xFE || label == 0xFF && isXmpApplication(bytes, start + 2)
                    if (!metadata) out.write(bytes, start, offset - start)
                }
                0x2C -> {
                    require(offset + 10 <= bytes.size) { "GIF 그림 머리가 잘렸다" }
                    val imagePacked = bytes[offset + 9].toInt().and(0xFF)
                    // The image descriptor is 10 bytes, with its packed field at 9 and an optional
                    // local color table sized like the global one.
                    var imageEnd = offset + 10 + if (imagePacked and 0x80 != 0) 3 * (2 shl (imagePacked and 7)) else 0
                    // 부호 최소 비트 바이트를 건너뛰고 자료 조각 끝까지 간다.
                    imageEnd = skipSubBlocks(bytes, imageEnd + 1)
                    out.write(bytes, offset, imageEnd - offset)
                    offset = imageEnd
                }
                // The trailer ends the output; bytes after it are dropped.
                0x3B -> { out.write(0x3B); return out.toByteArray() }
                else -> error("GIF 블록을 알 수 없다")
            }
        }
        return out.toByteArray()
    }

    /**
     * True only on an OS name containing "mac" with an executable sips at the fixed path.
     */
    fun canConvertHeic(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("mac") && File(SIPS).canExecute()

    /** macOS 의 sips 로 HEIC 를 JPEG 로 바꾼다. 임시 폴더는 끝나면 지운다. */
    fun heicToJpeg(source: File): ByteArray {
        // A private temp directory fixes the output name and lets finally remove any partial
        // result.
        val dir = Files.createTempDirectory("ttc-heic-").toFile()
        try {
            val out = File(dir, "photo.jpg")
            val process = ProcessBuilder(
                SIPS, "-s", "format", "jpeg", "-s", "formatOptions", "high",
                source.absolutePath, "--out", out.absolutePath,
            )
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // On timeout the process is killed and an error is thrown; finally still deletes the
            // directory.
            if (!process.waitFor(SIPS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                error("sips 시간 초과")
            }
            // Exit code 0 alone is not enough; a missing or empty output file also fails.
            check(process.exitValue() == 0 && out.isFile && out.length() > 0L) { "sips 변환 실패" }
            return out.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }

    /** 위치 자료가 있거나 있는지 확인할 수 없으면 true. */
    fun hasLocation(bytes: ByteArray): Boolean {
        // Metadata that cannot be read counts as location present.
        val metadata = runCatching { ImageMetadataReader.readMetadata(ByteArrayInputStream(bytes)) }.getOrNull() ?: return true
        if (metadata.getDirectoriesOfType(GpsDirectory::class.java).any { it.tagCount > 0 }) return true
        // Only input starting with FF D8 gets the structural check; any extra image data counts as
        // possible location.
        if (bytes.size >= 2 && bytes[0].toInt().and(0xFF) == 0xFF && bytes[1].toInt().and(0xFF) == SOI && jpegHasExtra(bytes)) return true
        // ISO-8859-1 maps each byte to one char, so the regex sees raw bytes; it matches a
        // prefixed name containing gps followed by = or >, such as exif:GPSLatitude=.
        return XMP_GPS.containsMatchIn(String(bytes, Charsets.ISO_8859_1))
    }

    /**
     * Sub-blocks are length-prefixed and end with a zero-length block; 03 a b c 00 starting at 5
     * returns 10, just past the terminator.
     */
    private fun skipSubBlocks(bytes: ByteArray, from: Int): Int {
        var offset = from
        while (true) {
            require(offset < bytes.size) { "GIF 블록이 잘렸다" }
            val size = bytes[offset].toInt().and(0xFF)
            offset += 1 + size
            if (size == 0) return offset
        }
    }

    private fun isXmpApplication(bytes: ByteArray, at: Int): Boolean =
        at + 12 <= bytes.size && bytes[at].toInt() == 11 && String(bytes, at + 1, 11, Charsets.US_ASCII) == "XMP DataXMP"

    const val MAX_BYTES = 40L * 1024 * 1024
    private const val SIPS = "/usr/bin/sips"
    private const val SIPS_TIMEOUT_SECONDS = 60L
    private const val SOI = 0xD8
    private const val EOI = 0xD9
    private const val SOS = 0xDA
    private const val TEM = 0x01
    private const val APP1 = 0xE1
    private const val APP2 = 0xE2
    private const val APP11 = 0xEB
    private val RST = 0xD0..0xD7
    private val EXIF_ID = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)
    private val MPF_ID = "MPF\u0000".toByteArray(Charsets.ISO_8859_1)
    private val ISO_GAIN_MAP_ID = "urn:iso:std:iso:ts:21496:-1".toByteArray(Charsets.ISO_8859_1)
    private val XMP_EXTENSION_ID = "http://ns.adobe.com/xmp/extension/\u0000".toByteArray(Charsets.ISO_8859_1)
    private val FTYP = "ftyp".toByteArray(Charsets.ISO_8859_1)
    private const val FTYP_MAX_SIZE = 1024
    private const val VP8X_XMP = 4
    private const val VP8X_EXIF = 8
    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private val PNG_METADATA = setOf("eXIf", "iTXt", "zTXt", "tEXt")
    private val XMP_GPS = Regex("[\\w.-]{1,64}:(?i:gps)\\w{0,64}\\s{0,16}(=|>)")
}

/*
 * Reads the capture time of a photo or video on the IO dispatcher and returns it as a local
 * date-time string such as "2026-05-29T09:48:00" without an offset, or null. The stream is parsed
 * once by metadata-extractor. Photos keep the EXIF wall-clock time as written, while videos are
 * converted to Seoul time through toSeoul and the shared SEOUL, ISO and OFFSET formatters.
 */
package org.selnonia.app.ui.media

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Metadata
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.mov.QuickTimeDirectory
import com.drew.metadata.mov.metadata.QuickTimeMetadataDirectory
import com.drew.metadata.mp4.Mp4Directory
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.source
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.asInputStream
import kotlinx.io.buffered

actual suspend fun captureTimeOf(file: PlatformFile, video: Boolean): String? = withContext(Dispatchers.IO) {
    // use closes the stream after reading, and any exception from readMetadata propagates to the
    // caller.
    val meta = file.source().buffered().asInputStream().use { ImageMetadataReader.readMetadata(it) }
    if (video) videoTime(meta) else photoTime(meta)
}

/** 사진: EXIF DateTimeOriginal("yyyy:MM:dd HH:mm:ss") → ISO. 오프셋 태그는 사용하지 않음. */
private fun photoTime(meta: Metadata): String? {
    val dir = meta.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java) ?: return null
    val raw = dir.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)?.trim() ?: return null
    val parts = raw.split(" ") // ["2026:05:29", "09:48:00"]
    // Rejects malformed values. For example, "2026:05:29 09:48:00.5" keeps "09:48:00" and becomes
    // "2026-05-29T09:48:00".
    if (parts.size != 2 || parts[0].length != 10 || parts[1].length < 8) return null
    return parts[0].replace(':', '-') + "T" + parts[1].take(8)
}

/** 동영상: QuickTime 메타데이터 creationdate(오프셋 포함) 우선, 없으면 QuickTime/MP4 CreationTime(UTC)을 KST로. */
private fun videoTime(meta: Metadata): String? {
    // If the offset string fails to parse, this yields null and falls through to the container
    // creation time.
    meta.getFirstDirectoryOfType(QuickTimeMetadataDirectory::class.java)
        ?.getString(QuickTimeMetadataDirectory.TAG_CREATION_DATE)
        ?.let { parseOffset(it) }
        ?.let { return it }

    val utc = meta.getFirstDirectoryOfType(QuickTimeDirectory::class.java)
        ?.getDate(QuickTimeDirectory.TAG_CREATION_TIME)
        ?: meta.getFirstDirectoryOfType(Mp4Directory::class.java)
            ?.getDate(Mp4Directory.TAG_CREATION_TIME)
        ?: return null
    // Any instant at or before 1970-01-01T00:00Z returns null instead of a date.
    if (utc.time <= 0) return null
    // For example, 02:00 UTC becomes "…T11:00:00" in Seoul.
    return utc.toInstant().atZone(ZoneId.of("UTC")).toOffsetDateTime().toSeoul()
}

/** ISO-8601 오프셋 포함 문자열("2026-05-29T11:00:00+09:00") → KST ISO("2026-05-29T11:00:00"). */
private fun parseOffset(raw: String): String? = runCatching {
    OffsetDateTime.parse(raw.trim(), OFFSET).toSeoul()
}.getOrNull()

private fun OffsetDateTime.toSeoul(): String = atZoneSameInstant(SEOUL).format(ISO)

private val SEOUL = ZoneId.of("Asia/Seoul")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
/**
 * If neither offset form is present, parsing throws, and parseOffset returns null.
 */
private val OFFSET = DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd() // "+09:00" 또는 "Z"
    .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()   // "+0900"
    .toFormatter()

/*
 * Checks `PickedMedia.locationFree`, which strips location data from a picked photo or video
 * before upload, and `captureTimeOf`, which reads when the media was taken. Inputs come from
 * `TestMedia`, written to files in a temporary folder and wrapped as `PlatformFile`. Results are
 * read back with metadata-extractor and ImageIO. A JPEG must lose its GPS data but keep its pixels
 * and capture time. A video's location atoms must be blanked without changing the file's size or
 * its media data. Input that cannot be cleaned must raise `MediaRejected` with a message for the
 * user.
 */
package org.selnonia.app.ui.media

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import io.github.vinceglb.filekit.PlatformFile
import java.io.ByteArrayInputStream
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** [PickedMedia.locationFree] before upload, and [captureTimeOf]. */
class LocationFreeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each call writes a new file under the rule's temporary folder, which is deleted after the
     * test.
     */
    private fun file(name: String, bytes: ByteArray) = PlatformFile(tmp.newFile(name).apply { writeBytes(bytes) })
    private fun meta(bytes: ByteArray) = ImageMetadataReader.readMetadata(ByteArrayInputStream(bytes))
    /**
     * Decodes a JPEG into its list of ARGB pixels, so two images can be compared regardless of
     * their metadata.
     */
    private fun pixels(jpeg: ByteArray) = ImageIO.read(ByteArrayInputStream(jpeg)).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width).toList() }

    @Test
    fun jpegLosesItsGpsButKeepsThePictureAndTheCaptureTime() = runBlocking {
        val original = TestMedia.gpsJpeg("2026:05:29 09:48:00")
        assertTrue(meta(original).containsDirectoryOfType(GpsDirectory::class.java))
        val picked = file("walk.jpg", original)
        // The EXIF time "yyyy:MM:dd HH:mm:ss" comes back in ISO local form with no zone.
        assertEquals("2026-05-29T09:48:00", captureTimeOf(picked, video = false))
        // `use` closes the cleaned result once its bytes are read.
        val clean = PickedMedia(picked).locationFree().use { it.bytes() }
        assertFalse(meta(clean).containsDirectoryOfType(GpsDirectory::class.java))
        assertEquals("2026:05:29 09:48:00", meta(clean).getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)?.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))
        // Identical pixels mean the GPS removal did not re-encode the image.
        assertEquals(pixels(original), pixels(clean))
    }

    @Test
    fun videoLocationAtomsAreBlankedInPlaceAndTheRestStaysReadable() = runBlocking {
        // mvhd 의 생성 시각(UTC)도, MOV 의 creationdate 도 서울 시각으로 읽힌다.
        val videos = mapOf(
            "walk.mp4" to (TestMedia.locatedMp4(Instant.parse("2026-05-29T02:00:00Z").epochSecond) to "2026-05-29T11:00:00"),
            "walk.mov" to (TestMedia.locatedMov("2026-05-29T00:48:00+0000") to "2026-05-29T09:48:00"),
        )
        for ((name, video) in videos) {
            val (original, taken) = video
            assertEquals(taken, captureTimeOf(file("taken-$name", original), video = true))
            val clean = PickedMedia(file(name, original)).locationFree().use { it.bytes() }
            // Equal size shows that the location atoms were overwritten in place, so every box
            // size and offset in the file stays valid.
            assertEquals(original.size, clean.size, name)
            // The latitude text of the location string appears nowhere in the file.
            assertFalse(String(clean, Charsets.ISO_8859_1).contains("37.5665"), name)
            // No metadata tag whose name contains "6709" is left.
            assertTrue(meta(clean).directories.flatMap { it.tags }.none { "6709" in it.tagName }, name)
            // The trailing media box is unchanged byte for byte.
            assertContentEquals(TestMedia.MDAT, clean.copyOfRange(clean.size - TestMedia.MDAT.size, clean.size), name)
            // The capture time can still be read after cleaning, because only location data was
            // blanked.
            assertEquals(taken, captureTimeOf(file("clean-$name", clean), video = true), name)
        }
    }

    @Test
    fun filesItCannotCleanAreRefusedWithAMessage() = runBlocking {
        // Returns the message of the `MediaRejected` that `locationFree` must throw.
        suspend fun refusal(name: String, bytes: ByteArray) =
            assertFailsWith<MediaRejected> { PickedMedia(file(name, bytes)).locationFree() }.message
        val videoFailed = "영상의 위치 정보를 지우지 못했어요. 다시 찍거나 다른 영상을 골라 주세요."
        // A video with a timed GPS track and a file with no moov box both fail with the video
        // message.
        assertEquals(videoFailed, refusal("gps-track.mp4", TestMedia.gpmdMp4()))
        assertEquals(videoFailed, refusal("no-moov.mov", TestMedia.MDAT))
        // A truncated JPEG fails with the photo message.
        assertEquals("사진의 위치 정보를 지우지 못했어요. 다시 찍거나 다른 사진을 골라 주세요.", refusal("broken.jpg", byteArrayOf(-1, -40, 1, 2, 3)))
        // An unsupported extension is refused with a message naming the accepted formats.
        assertEquals("이 형식은 올릴 수 없어요. JPG·PNG·HEIC 사진이나 MP4·MOV 영상을 골라 주세요.", refusal("notes.txt", byteArrayOf(1)))
    }
}

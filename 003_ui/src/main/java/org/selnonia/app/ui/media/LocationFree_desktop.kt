/*
 * Checks a picked photo or video on the IO dispatcher and returns an UploadReady whose content has
 * had its location data removed, or throws MediaRejected with a message for the user. Videos are
 * size-checked, copied into a private temporary folder and handed to VideoLocation, and the
 * returned cleanup deletes that folder. Photos are read into memory, with HEIC converted to JPEG
 * first, then stripped by PhotoLocation and checked again. Any failure other than cancellation
 * becomes a rejection message.
 */
package org.selnonia.app.ui.media

import io.github.vinceglb.filekit.PlatformFile

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.selnonia.app.shared.file.BytesSource
import org.selnonia.app.shared.storage.OwnerOnlyFiles
import org.selnonia.app.ui.common.rethrowIfCancelled

internal actual suspend fun locationFree(
    file: PlatformFile,
    extension: String,
    mimeType: String,
    video: Boolean,
): UploadReady =
    withContext(Dispatchers.IO) {
        if (video) {
            // The extension is checked before any file is read, so an unsupported type is rejected
            // without I/O.
            if (extension !in PickedMedia.VIDEO) {
                throw MediaRejected(UNSUPPORTED)
            }
            // VideoLocation.MAX_BYTES is 2 GiB (2^31), the limit the message quotes.
            if (file.file.length() > VideoLocation.MAX_BYTES) {
                throw MediaRejected(VIDEO_TOO_LARGE)
            }
            val copy = try {
                privateCopy(file.file, extension)
            } catch (t: Throwable) {
                rethrowIfCancelled(t)
                throw MediaRejected(VIDEO_FAILED)
            }
            val remove: () -> Unit = { copy.parentFile.deleteRecursively() }
            // The copy is measured again because its size can differ from the source length
            // checked earlier, and the copy is what gets uploaded.
            if (copy.length() > VideoLocation.MAX_BYTES) {
                remove()
                throw MediaRejected(VIDEO_TOO_LARGE)
            }
            try {
                // On success the caller receives remove and becomes responsible for deleting the
                // temporary folder.
                UploadReady(extension, mimeType, VideoLocation.locationFree(PlatformFileSource(PlatformFile(copy))), remove)
            } catch (t: Throwable) {
                // The folder is deleted before rethrowIfCancelled runs, so it is cleaned up even
                // when the work is cancelled.
                remove()
                rethrowIfCancelled(t)
                throw MediaRejected(VIDEO_FAILED)
            }
        } else {
            if (extension !in PickedMedia.IMAGE) {
                throw MediaRejected(UNSUPPORTED)
            }
            // PhotoLocation.MAX_BYTES is 40 MiB (40 × 1024 × 1024).
            if (file.file.length() > PhotoLocation.MAX_BYTES) {
                throw MediaRejected("사진이 너무 커요. 40MB 이하 사진을 골라 주세요.")
            }
            val heic = extension in HEIC
            if (heic && !PhotoLocation.canConvertHeic()) {
                throw MediaRejected("이 컴퓨터에서는 HEIC 사진의 위치 정보를 지울 수 없어요. JPG 로 바꿔서 골라 주세요.")
            }
            val clean = try {
                // HEIC bytes become JPEG, so strip is told "jpg" rather than the original
                // extension.
                val sanitized = if (heic) PhotoLocation.heicToJpeg(file.file) else file.file.readBytes()
                val cleaned = checkNotNull(PhotoLocation.strip(sanitized, if (heic) "jpg" else extension))
                // A failed check throws, and the catch below turns that into PHOTO_FAILED.
                check(!PhotoLocation.hasLocation(cleaned)) { "위치가 남았다" }
                cleaned
            } catch (t: Throwable) {
                rethrowIfCancelled(t)
                throw MediaRejected(PHOTO_FAILED)
            }
            // Converted HEIC is reported as jpg with image/jpeg because the bytes are now JPEG.
            if (heic) {
                UploadReady("jpg", "image/jpeg", BytesSource(clean))
            } else {
                UploadReady(extension, mimeType, BytesSource(clean))
            }
        }
    }

// 원본을 소유자만 접근할 수 있는 임시 폴더에 복사한다. 실패하면 폴더째 지운다.
private fun privateCopy(source: File, extension: String): File {
    // The folder is created outside the try, so if this call fails there is nothing to clean up.
    val directory = Files.createTempDirectory("ttc-video-").toFile()
    try {
        // 정리 작업이 실패해도, 종료할 때는 임시 폴더를 지운다.
        directory.deleteOnExit()
        val copy = File(directory, "video.$extension")
        copy.deleteOnExit()
        // If the file already exists, check throws and the catch deletes the folder.
        check(copy.createNewFile()) { "임시 사본을 만들지 못했다" }
        // Runs after the empty copy exists and before any bytes are written, so the tree it
        // receives already holds the file.
        OwnerOnlyFiles.tree(directory)
        FileInputStream(source).use { input ->
            FileOutputStream(copy).use { output -> input.copyTo(output) }
        }
        return copy
    } catch (t: Throwable) {
        directory.deleteRecursively()
        // The original error is rethrown after cleanup, and locationFree turns it into
        // VIDEO_FAILED.
        throw t
    }
}

private const val VIDEO_TOO_LARGE = "영상이 너무 커요. 2GB 이하 영상을 골라 주세요."

private const val UNSUPPORTED = "이 형식은 올릴 수 없어요. JPG·PNG·HEIC 사진이나 MP4·MOV 영상을 골라 주세요."

private const val PHOTO_FAILED = "사진의 위치 정보를 지우지 못했어요. 다시 찍거나 다른 사진을 골라 주세요."

private const val VIDEO_FAILED = "영상의 위치 정보를 지우지 못했어요. 다시 찍거나 다른 영상을 골라 주세요."

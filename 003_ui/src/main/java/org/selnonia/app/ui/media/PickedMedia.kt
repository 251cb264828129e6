/*
 * Wraps a picked platform file, classes it as image or video by its lowercase extension, and
 * settles a MIME type when constructed. The file, extension, MIME type and video flag are then
 * passed to the location-free and capture-time helpers.
 */
package org.selnonia.app.ui.media

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.extension
import io.github.vinceglb.filekit.mimeType
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.size

internal class PickedMedia(private val file: PlatformFile) {

    val name: String = file.name

    private val extension: String = file.extension.lowercase()

    val isVideo: Boolean = extension in VIDEO

    val isImage: Boolean = extension in IMAGE

    // Prefer the detected type; fall back to a guess from the extension.
    val mimeType: String = runCatching { file.mimeType()?.toString() }.getOrNull()
        ?.takeIf { it.contains('/') }
        ?: when {
            extension == "jpg" || extension == "jpeg" -> "image/jpeg"
            extension == "mov" -> "video/quicktime"
            extension == "m4v" -> "video/x-m4v"
            extension == "3gp" -> "video/3gpp"
            // Other listed extensions map directly, so png becomes image/png and mp4 becomes
            // video/mp4.
            isImage -> "image/$extension"
            isVideo -> "video/$extension"
            else -> "application/octet-stream"
        }

    val size: Long get() = file.size()

    suspend fun locationFree(): UploadReady = locationFree(file, extension, mimeType, isVideo)

    /**
     * Any failure while reading the capture time yields null.
     */
    suspend fun takenAt(): String? = runCatching { captureTimeOf(file, isVideo) }.getOrNull()

    companion object {
        val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")

        val VIDEO = setOf("mp4", "mov", "m4v", "3gp")

        val SNS_IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp")
    }
}

package org.selnonia.app.shared.chat

data class ChatAttachment(
    val fileName: String,
    val fileType: String,
    val fileSize: Long,
    val fileUrl: String?,
    val downloadUrl: String?,
    val processing: Boolean,
) {
    // Falls back to the file name's suffix when no file type is given.
    private val extension: String
        get() = (if (fileType.isBlank()) fileName.substringAfterLast('.', "") else fileType).lowercase()

    /**
     * Case-insensitive: "PNG" matches. A name with no dot and no type yields "", neither image nor
     * video.
     */
    val isImage: Boolean
        get() = extension in setOf("jpg", "jpeg", "png", "gif", "webp", "heic")

    val isVideo: Boolean
        get() = extension in setOf("mp4", "mov", "m4v", "webm")
}

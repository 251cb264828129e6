/*
 * Serializable metadata for an uploaded file, with a preview URL and an extension derived from its
 * fields.
 */
package org.selnonia.app.shared.file

import kotlinx.serialization.Serializable

@Serializable
data class UploadedFile(
    val fileName: String? = null,
    val filePath: String = "",
    val fileType: String? = null,
    val fileSize: Long? = null,
    val fileUrl: String? = null,
    val url: String? = null
) {
    val previewUrl: String? get() = fileUrl ?: url
    /**
     * A non-null fileType is returned as is, not lowercased; otherwise "docs/a.PDF" gives "pdf",
     * and a path without a dot gives "".
     */
    val extension: String get() = fileType ?: filePath.substringAfterLast('.', "").lowercase()
}

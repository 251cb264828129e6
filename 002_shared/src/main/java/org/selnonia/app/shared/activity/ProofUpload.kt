/*
 * Describes one proof attachment; isVideo checks fileType, or else the text after the URL's last
 * dot, lowercased, against a fixed set, so a.MOV counts.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/** 증빙에 붙은 파일 하나. [fileType] 은 확장자(jpg, mp4 …). */
@Serializable
data class ProofUpload(
    val fileUrl: String? = null,
    val fileName: String? = null,
    val fileType: String? = null,
    val fileSize: Long? = null,
) {
    fun isVideo(): Boolean =
        (fileType ?: fileUrl?.substringAfterLast('.'))?.lowercase() in VIDEO_TYPES

    companion object {
        private val VIDEO_TYPES = setOf("mp4", "mov", "m4v", "webm")
    }
}

/*
 * Serializable payload carrying comment text, its board id, category, attached uploads and an
 * optional parent id.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable
import org.selnonia.app.shared.model.UploadFile

/**
 * Omitted uploads default to an empty list and parentId to null.
 */
@Serializable
data class CommentWriteBody(
    val category: String,
    val boardId: Long,
    val content: String,
    val uploads: List<UploadFile> = emptyList(),
    val parentId: Long? = null,
)

/*
 * Serializable page of board comments carrying total, rootTotal and a list; any absent field
 * decodes as zero or empty.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
public data class BoardCommentPage(
    val total: Long = 0,
    val rootTotal: Long = 0,
    val list: List<BoardComment> = emptyList(),
)

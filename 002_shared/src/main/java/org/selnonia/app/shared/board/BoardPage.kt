/*
 * Serializable page of board summaries with a total; any absent field decodes as zero or empty.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
public data class BoardPage(
    val total: Long = 0,
    val list: List<BoardSummary> = emptyList(),
)

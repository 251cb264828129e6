/*
 * Serializable holder pairing a total count with a list of board categories; both default to
 * empty, and nothing ties total to the list's size.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardCategoryList(
    val total: Long = 0,
    val list: List<BoardCategory> = emptyList(),
)

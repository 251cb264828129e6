/*
 * Serializable reference to a board category by key and name; either may be null or absent when
 * decoding.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardCategoryRef(
    val key: String? = null,
    val name: String? = null,
)

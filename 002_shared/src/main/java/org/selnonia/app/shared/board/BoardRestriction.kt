/*
 * Serializable restriction details whose fields are all optional; active defaults to false.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardRestriction(
    val reason: String? = null,
    val endsAt: String? = null,
    val active: Boolean = false,
)

/*
 * Serializable one-field payload whose accountId has no default, so decoding fails without it.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardBlockBody(
    val accountId: Long,
)

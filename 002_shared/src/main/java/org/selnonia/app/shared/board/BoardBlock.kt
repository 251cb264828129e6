/*
 * Serializable block entry whose defaults let decoding succeed when any key is absent.
 */
package org.selnonia.app.shared.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardBlock(
    val accountId: Long = 0,
    val username: String? = null,
    val createdAt: String? = null,
)

/*
 * Serializable account reference holding an optional id and an optional username, both defaulting
 * to null.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountRef(
    val id: Long? = null,
    val username: String? = null,
)

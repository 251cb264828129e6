/*
 * Serializable role record whose id, name and description may each be null.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleInfo (
    val id: Long? = null,
    val name: String? = null,
    val description: String? = null
)

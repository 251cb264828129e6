/*
 * Serializable optional subject with a list of action names; omitted fields decode to null and an
 * empty list.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PermissionInfo(
    val subject: String? = null,
    val actions: List<String> = emptyList(),
)

/*
 * Serializable plan reference whose fields all default to null when absent from input.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class PlanRef(
    val id: Long? = null,
    val name: String? = null,
    val shortDescription: String? = null
)

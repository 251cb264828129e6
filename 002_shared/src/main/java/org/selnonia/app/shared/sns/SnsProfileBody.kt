/*
 * Serializable profile payload; handle, displayName and bio each default to null when absent.
 */
package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

@Serializable
data class SnsProfileBody(
    val handle: String? = null,
    val displayName: String? = null,
    val bio: String? = null,
)

/*
 * Serializable chat feature flags; any flag missing from decoded input takes its default, and only
 * enforce and staff default to off.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatCapabilities(
    val enabled: Boolean = true,
    val enforce: Boolean = false,
    val staff: Boolean = false,
    val direct: Boolean = true,
    val group: Boolean = true,
    val attachment: Boolean = true,
)

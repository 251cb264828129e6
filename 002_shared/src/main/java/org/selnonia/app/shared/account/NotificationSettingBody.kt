/*
 * Serializable payload carrying a setting id plus its email, browser and app on/off flags.
 */
package org.selnonia.app.shared.account

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingBody(
    val id: Long,
    val email: Boolean,
    val browser: Boolean,
    val app: Boolean
)

/*
 * Models one serializable notification setting whose channel flags and customized marker default
 * to false when absent from the input.
 */
package org.selnonia.app.shared.account

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSetting(
    val id: Long,
    val code: String? = null,
    val title: String? = null,
    val description: String? = null,
    val admin: Boolean? = null,
    val email: Boolean = false,
    val browser: Boolean = false,
    val app: Boolean = false,
    val customized: Boolean = false,
) {
    /**
     * Returns a copy with all three channels replaced and customized set to true, even if the
     * flags are unchanged.
     */
    fun withChannels(email: Boolean, browser: Boolean, app: Boolean) =
        copy(
            email = email,
            browser = browser,
            app = app,
            customized = true,
        )
}

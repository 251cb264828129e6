/*
 * Request body that pairs a device id with a push token, which defaults to null.
 */
package org.selnonia.app.shared.push

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenBody(val deviceId: String, val token: String? = null)

/*
 * Serializable data pairing access and refresh tokens with a device id; every field is required.
 */
package org.selnonia.app.shared.auth

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
)

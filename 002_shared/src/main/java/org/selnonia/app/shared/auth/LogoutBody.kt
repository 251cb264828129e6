/*
 * Serializable data holding a token and device id.
 */
package org.selnonia.app.shared.auth

import kotlinx.serialization.Serializable

/**
 * refreshToken defaults to null, so callers may omit it.
 */
@Serializable
data class LogoutBody(
    val token: String,
    val deviceId: String,
    val refreshToken: String? = null,
)

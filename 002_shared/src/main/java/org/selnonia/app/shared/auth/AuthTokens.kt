/*
 * Serializable record pairing an account's id and username with its access and refresh tokens; app
 * may be omitted.
 */
package org.selnonia.app.shared.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accountId: Long,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
    val app: String? = null,
)

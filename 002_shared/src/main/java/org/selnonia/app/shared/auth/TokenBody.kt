/*
 * Serializable holder for an id, username, access token and refresh token; every field defaults to
 * null.
 */
package org.selnonia.app.shared.auth

import kotlinx.serialization.Serializable

@Serializable
data class TokenBody(val id: Long? = null, val username: String? = null, val accessToken: String? = null, val refreshToken: String? = null)

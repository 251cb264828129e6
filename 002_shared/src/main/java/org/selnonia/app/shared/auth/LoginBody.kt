/*
 * Serializable login request carrying a device id with the username and password.
 */
package org.selnonia.app.shared.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(val deviceId: String, val username: String, val password: String)

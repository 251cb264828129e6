/*
 * Sign-in state is either logged in with an account id and username, or logged out.
 */
package org.selnonia.app.shared.auth

sealed interface AuthState {
    data class LoggedIn(val accountId: Long, val username: String) : AuthState
    data object LoggedOut : AuthState
}

/*
 * Serializable record of a blocked chat partner; every field has a default value.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

/** Заблокированный собеседник. */
@Serializable
data class ChatBlock(
    val accountId: Long = 0,
    val username: String? = null,
    val displayName: String? = null,
    val blockedAt: String? = null,
) {
    /**
     * A blank displayName falls back to username, and a null username gives an empty string.
     */
    val name: String get() = displayName?.takeIf { it.isNotBlank() } ?: (username ?: "")
}

/*
 * Serializable snapshot of one account's chat membership, with a derived departure flag and
 * display label.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipant(
    val accountId: Long = 0,
    val username: String? = null,
    val displayName: String? = null,
    val staff: Boolean = false,
    val role: String? = null,
    val lastReadMessageId: Long? = null,
    val leftAt: String? = null
) {
    val left: Boolean get() = leftAt != null
    /**
     * A blank display name falls back to username, then to an empty string.
     */
    val name: String get() = displayName?.ifBlank { null } ?: username ?: ""
}

/*
 * Serializable chat contact with a staff flag; every field has a default value.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

/** Контакт в чате. */
@Serializable
data class ChatContact(
    val accountId: Long = 0,
    val username: String? = null,
    val displayName: String? = null,
    val staff: Boolean = false,
) {
    /**
     * Example: displayName " " with username "ann" yields "ann"; both null yields "".
     */
    val name: String get() = displayName?.takeIf { it.isNotBlank() } ?: (username ?: "")
}

/*
 * Holds a serializable preview of a replied-to message; every field has a default, so payloads
 * missing fields still decode.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReplyPreview(
    val id: Long = 0L,
    val senderAccountId: Long? = null,
    val senderUsername: String? = null,
    val senderDisplayName: String? = null,
    val senderStaff: Boolean = false,
    val type: String? = null,
    val preview: String? = null,
    val deleted: Boolean = false
) {
    /**
     * A null or blank display name falls back to the username, or to "" if that is null too;
     * display name " " with username "ana" gives "ana".
     */
    val senderName: String
        get() = senderDisplayName?.takeIf { it.isNotBlank() } ?: senderUsername.orEmpty()
}

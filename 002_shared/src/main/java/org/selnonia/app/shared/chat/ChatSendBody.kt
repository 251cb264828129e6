/*
 * Serializable body for sending a chat message; type is the only non-nullable field and defaults
 * to TEXT.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendBody(
    val content: String? = null,
    val type: String = "TEXT",
    val file: String? = null,
    val replyToMessageId: Long? = null
)

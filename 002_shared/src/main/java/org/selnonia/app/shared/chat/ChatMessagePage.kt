package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

/**
 * One page of chat messages, with the cursor for the next page and whether more remain.
 */
@Serializable
data class ChatMessagePage(
    val messages: List<ChatMessage> = emptyList(),
    val nextCursor: Long? = null,
    val hasMore: Boolean = false,
)

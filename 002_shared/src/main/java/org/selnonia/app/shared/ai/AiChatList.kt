/*
 * Holds one serializable page of chats with a total count; missing fields decode to defaults.
 */
package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiChatList(
    val list: List<AiChat> = emptyList(),
    val total: Long = 0,
    val page: Int = 0,
    val available: Boolean = true,
)

/*
 * Serializable page of chat rooms; any field absent from the input decodes as an empty list or
 * zero.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomList(
    val list: List<ChatRoom> = emptyList(),
    val total: Long = 0,
    val page: Int = 0
)

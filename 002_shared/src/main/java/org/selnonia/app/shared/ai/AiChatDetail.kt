package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

/** 채팅 하나와 그 메시지들. */
@Serializable
data class AiChatDetail(
    val id: Long = 0,
    val title: String? = null,
    val messages: List<AiChatMessage> = emptyList(),
)

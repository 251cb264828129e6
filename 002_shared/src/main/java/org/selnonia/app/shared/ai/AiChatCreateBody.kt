package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

/** 새 채팅 생성 요청. 제목은 서버가 첫 질문에서 정하므로 보통 비워 보낸다. */
@Serializable
data class AiChatCreateBody(
    val title: String? = null,
)

package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

/** 질문 한 개. */
@Serializable
data class AiAskBody(
    val message: String,
)

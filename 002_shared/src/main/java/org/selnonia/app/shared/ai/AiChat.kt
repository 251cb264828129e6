/*
 * Summarizes one AI chat; displayTitle substitutes a fixed default for a null or blank title.
 */
package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

/** AI 채팅방. 제목은 첫 답변이 끝날 때 서버가 붙인다. */
@Serializable
data class AiChat(
    val id: Long = 0,
    val title: String? = null,
    val updatedAt: String? = null,
) {
    val displayTitle: String get() = title?.takeIf { it.isNotBlank() } ?: "새 대화"
}

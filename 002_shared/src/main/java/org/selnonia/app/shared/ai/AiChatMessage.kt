/*
 * Models a serializable chat message whose role string identifies the sender.
 */
package org.selnonia.app.shared.ai

import kotlinx.serialization.Serializable

/**
 * Одно сообщение диалога. [role] = [USER] или [ASSISTANT].
 */
@Serializable
data class AiChatMessage(
    val id: Long = 0,
    val role: String = USER,
    val content: String? = null,
    val createdAt: String? = null,
) {
    /**
     * This is an exact, case-sensitive match, so any role other than USER, including unknown ones,
     * yields false.
     */
    val fromUser: Boolean get() = role == USER

    companion object {
        const val USER = "user"
        const val ASSISTANT = "assistant"
    }
}

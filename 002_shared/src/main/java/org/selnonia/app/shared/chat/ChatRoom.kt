/*
 * Models a chat room for the room list. displayTitle prefers a non-blank title and otherwise joins
 * the names of participants whose accountId differs from me, so member 1 in a room with members 1
 * and 2 sees only member 2's name. withLast copies the room with a message's id, time and preview,
 * plus the unread count the caller passes in.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

/**
 * 채팅방. [type] 은 DIRECT(1:1) 또는 GROUP.
 */
@Serializable
data class ChatRoom(
    val id: Long = 0,
    val type: String? = null,
    val title: String? = null,
    val participants: List<ChatParticipant> = emptyList(),
    val pinned: Boolean = false,
    val unreadCount: Long = 0,
    val lastMessageId: Long? = null,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
) {
    val isDirect: Boolean get() = type == DIRECT

    /** 방 이름 — 제목이 없으면 나를 뺀 참여자 이름을 잇는다. */
    fun displayTitle(me: Long): String = title?.takeIf { it.isNotBlank() }
        ?: participants.filter { it.accountId != me }.joinToString(", ") { it.name }

    /** 새 메시지를 마지막 메시지로 반영한 사본. */
    fun withLast(message: ChatMessage, unread: Long): ChatRoom = copy(
        lastMessageId = message.id,
        lastMessageAt = message.createdAt,
        lastMessagePreview = message.preview,
        unreadCount = unread,
    )

    companion object {
        const val DIRECT = "DIRECT"
        const val GROUP = "GROUP"
    }
}

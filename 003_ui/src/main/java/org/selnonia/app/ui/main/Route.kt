package org.selnonia.app.ui.main

import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.shared.model.SnsCapabilities

/** 하위 화면 전환용 백스택 항목 */
sealed interface Route {
    data object BoardHome : Route
    /**
     * Equality covers both key and name, so the same key with another name is a different entry.
     */
    data class BoardList(val key: String, val name: String) : Route
    data class BoardDetail(val key: String, val id: Long) : Route
    data class RecordDetail(val id: Long) : Route
    data class Chat(val room: ChatRoom) : Route
    /** 방 객체 없이 roomId만 아는 경우 진입. */
    data class ChatById(val roomId: Long) : Route
    /** caps: SNS 기능 게이트. null = 미지정. */
    data class SnsPost(val id: Long, val caps: SnsCapabilities?) : Route
    /**
     * Unlike SnsPost, caps is required here, so callers must already hold the capability gate.
     */
    data class SnsProfile(val handle: String, val caps: SnsCapabilities) : Route
    /** 대화형 AI 채팅. chat=직전 대화 복원용, null=새 대화. */
    data class AiConversation(val chat: AiChat?) : Route
    data object ChatName : Route
    /** 알림 설정. */
    data object NotificationSettings : Route
    /** 차단 계정. */
    data object BlockedAccounts : Route
}

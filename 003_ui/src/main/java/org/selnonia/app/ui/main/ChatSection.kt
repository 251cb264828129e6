package org.selnonia.app.ui.main

/** 채팅 탭 로컬 네비게이션 — 메신저 / SNS. */
enum class ChatSection(val label: String) {
    /**
     * Navigator starts here, and chat-room links switch back here.
     */
    MESSENGER("메신저"),
    SNS("SNS"),
}

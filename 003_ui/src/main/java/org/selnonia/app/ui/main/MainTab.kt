/*
 * Lists the five bottom tabs, each with a Korean label string.
 */
package org.selnonia.app.ui.main

/** 하단 탭 5개. */
enum class MainTab(val label: String) {
    MYPAGE("마이페이지"),
    ACTIVITY("활동"),
    DASHBOARD("대시보드"),
    CHAT("메신저·SNS"),
    AI("챗봇"),
}

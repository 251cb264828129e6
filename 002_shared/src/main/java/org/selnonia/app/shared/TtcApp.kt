package org.selnonia.app.shared

/**
 * 앱 종류.
 *
 * code 는 헤더와 User-Agent 에 실리는 식별자이고, title 은 사람용 라벨이다.
 */
enum class TtcApp(val code: String, val title: String) {
    MAIN("main", "종합 훈련 센터"),
    MESSAGE("message", "메신저"),
    SNS("sns", "SNS"),
    AI("ai", "AI"),
    /**
     * These two codes match the site strings ClientInfo.site returns.
     */
    OWNER("owner", "관리자"),
    EMPLOYEE("employee", "임직원");
}

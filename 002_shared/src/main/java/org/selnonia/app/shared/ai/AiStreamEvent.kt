package org.selnonia.app.shared.ai

/**
 * AI 채팅 스트리밍에서 흘러나오는 이벤트.
 *
 * 쿼터 차단([Blocked])·오류([Failed])·정상 종료([Done])도 예외가 아니라 이벤트로 전달된다.
 */
sealed class AiStreamEvent {
    /** 질문 레코드 id */
    data class Question(val id: Long) : AiStreamEvent()

    /** 답변 텍스트 조각 */
    data class Delta(val text: String) : AiStreamEvent()

    /**
     * 완료.
     * @param messageId 답변 레코드 id
     * @param chatTitle 채팅방 제목. 없으면 null 이다.
     */
    data class Done(val messageId: Long, val chatTitle: String?) : AiStreamEvent()

    /** 사용 차단 — [quota] 가 true 면 사용량 소진, false 면 플랜에서 쓸 수 없음 */
    data class Blocked(val quota: Boolean) : AiStreamEvent() {
        /** 사용자에게 보여 줄 문구 */
        val message: String get() = if (quota) {
            "이번 기간에 쓸 수 있는 AI 사용량을 다 썼어요. 다음 기간에 다시 쓸 수 있어요."
        } else {
            "지금 플랜에서는 AI 대화를 쓸 수 없어요."
        }
    }

    /** 오류 — 사용자 문구를 담는다. */
    data class Failed(val message: String) : AiStreamEvent()

    /** 더 이상 이벤트가 오지 않는 터미널 상태(완료/차단/실패) */
    val finished: Boolean get() = this is Done || this is Blocked || this is Failed
}

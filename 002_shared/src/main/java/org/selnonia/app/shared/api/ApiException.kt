package org.selnonia.app.shared.api

/**
 * 서버 응답을 해석한 결과 에러.
 *
 * @property status 상태 코드
 * @property message 사용자 노출용 메시지
 */
class ApiException(
    val status: Int,
    override val message: String,
) : Exception(message) {
    /** 인증 실패(status 401)인지 */
    val isUnauthorized: Boolean get() = status == 401

    companion object {
        /**
         * Generic retry message for the user, with no status-specific detail.
         */
        const val UNKNOWN = "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요."
    }
}

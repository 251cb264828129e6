package org.selnonia.app.shared.api

import kotlinx.serialization.Serializable

/**
 * 서버 공통 응답 envelope.
 *
 * ```
 * { "status": ..., "message": "...", "data": { ... } }
 * ```
 * - `data`: 엔드포인트별 타입이 달라 제네릭으로 둔다.
 */
@Serializable
data class ApiEnvelope<T>(
    val status: Int = 0,
    val message: String? = null,
    val data: T? = null,
)

package org.selnonia.app.shared.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement

/** 성공 응답의 `data` 페이로드를 꺼낸다. `data`가 없으면(null) null을 반환한다. */
internal suspend inline fun <reified T> HttpResponse.data(): T? {
    // Read first so a failed response can carry the server's message.
    val text = bodyAsText()
    if (!status.isSuccess()) throw toApiException(status.value, text)
    // Empty success body gives null, not a decode error.
    if (text.isBlank()) return null
    return apiJson.decodeFromString<ApiEnvelope<T>>(text).data
}

/** 본문이 필요 없는 응답. 실패 시 [ApiException]을 던진다. */
internal suspend fun HttpResponse.ensureSuccess() {
    if (!status.isSuccess()) throw toApiException(status.value, bodyAsText())
}

/** 오류 응답 본문의 message로 [ApiException]을 만들고, 없으면 기본 문구를 쓴다. */
fun toApiException(status: Int, body: String): ApiException {
    // Non-JSON bodies, or a missing or blank message, fall back to the default text.
    val message = runCatching { apiJson.decodeFromString<ApiEnvelope<JsonElement>>(body).message }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요."
    return ApiException(status, message)
}

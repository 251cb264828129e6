/*
 * Fetches an App Attest challenge string and registers a key with its attestation through the
 * shared HTTP client. The challenge returned by challenge() is what register() expects to send
 * back with the key. Non-success statuses become ApiException carrying the server's message.
 */
package org.selnonia.app.shared.appattest

import io.ktor.http.contentType
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException

/**
 * App Attest 챌린지 발급과 키 등록 API.
 */
class AppAttestApi(private val api: TtcApi) {
    suspend fun challenge(): String {
        val res = api.http.get("/v1/app-attest/challenge")
        // The body is read before the status check so a failure can reuse its message.
        val body = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, body)
        // A blank body, missing data or null challenge throws ApiException with status 500, even
        // after HTTP success.
        return (if (body.isBlank()) null
        else apiJson.decodeFromString<ApiEnvelope<AppAttestChallengeBody>>(body).data)?.challenge
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    suspend fun register(keyId: String, attestation: String, challenge: String) {
        api.http
            .post("/v1/app-attest/key") {
                contentType(ContentType.Application.Json)
                setBody(AppAttestKeyBody(keyId = keyId, attestation = attestation, challenge = challenge))
            }.ensureSuccess()
    }
}

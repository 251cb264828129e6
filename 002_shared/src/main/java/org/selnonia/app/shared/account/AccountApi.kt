/*
 * Wraps the account HTTP endpoints on top of the shared client and session held by TtcApi. Each
 * call reads the body as text, turns a non-success status into an exception via toApiException or
 * ensureSuccess, and unwraps the ApiEnvelope data with apiJson. A blank body or missing data falls
 * back to a default value. The session supplies the account id for some calls, and deactivate
 * clears that session.
 */
package org.selnonia.app.shared.account

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.auth.AuthTokens

/**
 * Account endpoints: deactivate + notification preferences + chat profile.
 *
 * Endpoints that address the account by id take it from [TtcApi.session] and
 * throw 401 if there is no current session.
 */
class AccountApi(private val api: TtcApi) {

    /**
     * Reads the session on every call, so once deactivate clears it, later id-based calls fail
     * before any request is sent.
     */
    private fun getAccountId(): Long {
        val session: AuthTokens = api.session.current
            ?: throw ApiException(401, "로그인이 필요합니다.")
        return session.accountId
    }

    /** GET /v1/chat/profile — 빈 응답이면 기본 프로필을 돌려줌. */
    suspend fun chatProfile(): ChatProfile {
        val resp: HttpResponse = api.http.get("/v1/chat/profile")
        // The body is read before the status check so the error text can be passed to
        // toApiException.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // Skipping decoding for a blank body avoids parsing an empty string.
        val profile: ChatProfile? = if (text.isBlank()) {
            null
        } else {
            // The envelope's data is nullable, so a response whose data is null also yields the
            // default profile.
            apiJson
                .decodeFromString(ApiEnvelope.serializer(ChatProfile.serializer().nullable), text)
                .data
        }
        return profile ?: ChatProfile()
    }

    /**
     * PUT /v1/chat/profile — 닉네임과 선택된 소스를 한 번에 저장.
     * 공백뿐인 [nickname] 은 null 로 보냄.
     */
    suspend fun saveChatProfile(nameSource: String, nickname: String?): ChatProfile {
        // For example, "  Kim " becomes "Kim", "   " trims to empty and becomes null, and null
        // stays null.
        val cleaned = nickname?.trim()?.takeIf { it.isNotEmpty() }
        val resp: HttpResponse = api.http.put("/v1/chat/profile") {
            contentType(ContentType.Application.Json)
            setBody(ChatProfileBody(nameSource, cleaned))
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // 본문이 비었거나 data 가 없으면 저장된 프로필을 다시 읽음.
        return if (text.isBlank()) {
            // This fallback makes a second GET request, and any failure from that request
            // propagates to the caller.
            chatProfile()
        } else {
            apiJson.decodeFromString(ApiEnvelope.serializer(ChatProfile.serializer().nullable), text)
                .data ?: chatProfile()
        }
    }

    suspend fun notificationSettings(): List<NotificationSetting> {
        val accountId: Long = getAccountId()
        val resp: HttpResponse = api.http.get("/v1/notification/getNotificationListByAccountId") {
            parameter("id", accountId)
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // A blank body, or an envelope without data, yields an empty list rather than an error.
        val body: NotificationSettingList? = if (text.isBlank()) {
            null
        } else {
            apiJson
                .decodeFromString(ApiEnvelope.serializer(NotificationSettingList.serializer()), text)
                .data
        }
        return body?.list ?: emptyList()
    }

    /**
     * PUT /v1/notification/{accountId} — sends the given setting as a one-item list.
     */
    suspend fun saveNotificationSetting(setting: NotificationSetting) {
        val accountId: Long = getAccountId()
        // Here the account id goes in the path, while notificationSettings sends it as the "id"
        // query parameter.
        val resp: HttpResponse = api.http.put("/v1/notification/$accountId") {
            contentType(ContentType.Application.Json)
            // Only the id, email, browser and app fields of the setting are copied into the
            // one-item request body.
            setBody(
                listOf(
                    NotificationSettingBody(
                        id = setting.id,
                        email = setting.email,
                        browser = setting.browser,
                        app = setting.app,
                    )
                )
            )
        }
        resp.ensureSuccess()
    }

    /**
     * PUT /v1/account/deactivated/{id}, then clears the local session.
     */
    suspend fun deactivate() {
        val accountId: Long = getAccountId()
        val resp: HttpResponse = api.http.put("/v1/account/deactivated/$accountId")
        resp.ensureSuccess()
        // The session is cleared only if ensureSuccess returns normally.
        api.session.clear()
    }
}

package org.selnonia.app.shared

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.nullable
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.auth.AuthTokens
import org.selnonia.app.shared.auth.LoginBody
import org.selnonia.app.shared.auth.LogoutBody
import org.selnonia.app.shared.auth.RefreshBody
import org.selnonia.app.shared.auth.TokenBody
import org.selnonia.app.shared.model.AccountFeatures
import org.selnonia.app.shared.model.AuthProfile
import org.selnonia.app.shared.push.PushTokenBody
import org.selnonia.app.shared.socket.TtcSocket
import org.selnonia.app.shared.storage.SecureStore

/**
 * 서버 API 클라이언트입니다.
 *
 * 두 개의 Ktor `HttpClient` 를 둡니다.
 *  - [plain] : 인증 헤더를 붙이지 않습니다. 로그인·갱신·로그아웃처럼 토큰을 직접 다루는 호출에 씁니다.
 *  - [http]  : [AuthSession] 의 액세스 토큰을 실은 뒤, 401 을 받으면 토큰을 한 번 갱신하고 같은 요청을 재시도합니다.
 *
 * 서버가 426 을 돌려주면 [updateRequired] 가 켜집니다.
 *
 * @property baseUrl 서버 기준 주소입니다. 절대 URL 과 `…/ws` 소켓 주소를 만들 때도 씁니다.
 * @property client 클라이언트 식별 정보입니다.
 * @param engine 있으면 이 엔진을, 없으면 기본 엔진을 씁니다.
 */
class TtcApi(
    val baseUrl: String,
    val client: ClientInfo,
    store: SecureStore,
    engine: HttpClientEngine? = null,
) {
    val session = AuthSession(store, client.app.code)

    private val _updateRequired = MutableStateFlow(false)

    /** 426 응답을 받으면 true 가 됩니다. */
    val updateRequired: StateFlow<Boolean> = _updateRequired.asStateFlow()

    /** 인증 헤더를 붙이는 HTTP 클라이언트입니다(401 시 갱신 후 재시도 포함). */
    val http: HttpClient = build(engine, authorized = true)

    // 갱신 자체를 위한 클라이언트 — 여기에는 갱신 핸들러가 없어 자기 자신을 재귀 갱신하지 않습니다.
    private val plain: HttpClient = build(engine, authorized = false)

    init {
        // The refresher posts through the plain client, so a 401 from the refresh call never
        // starts another refresh. A blank body, null data or a missing access token all become a
        // 401 ApiException. When the server omits a new refresh token, the old one is kept.
        session.refresher = { tokens, deviceId ->
            val response = plain.post("/v1/auth/refresh") {
                contentType(ContentType.Application.Json)
                setBody(RefreshBody(tokens.accessToken, tokens.refreshToken, deviceId))
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
            val data = body.takeIf { it.isNotBlank() }
                ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(TokenBody.serializer().nullable), it) }
                ?.data
                ?: throw ApiException(HttpStatusCode.Unauthorized.value, "\ub85c\uadf8\uc778\uc774 \ub9cc\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \ub85c\uadf8\uc778\ud574 \uc8fc\uc138\uc694.")
            val accessToken = data.accessToken
                ?: throw ApiException(HttpStatusCode.Unauthorized.value, "\ub85c\uadf8\uc778\uc774 \ub9cc\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \ub85c\uadf8\uc778\ud574 \uc8fc\uc138\uc694.")
            tokens.copy(accessToken = accessToken, refreshToken = data.refreshToken ?: tokens.refreshToken)
        }
        // The plain client also watches for 426, so login, refresh and logout can raise the update
        // flag too.
        plain.plugin(HttpSend).intercept {
            val call = execute(it)
            watchUpgrade(call.response.status.value)
            call
        }
        // Sends the stored access token when there is one, and retries at most once, only after a
        // 401 on a request that carried a token, using the refreshed token.
        http.plugin(HttpSend).intercept { request ->
            val access = session.validAccessToken()
            if (access != null) request.headers.set(HttpHeaders.Authorization, "Bearer $access")
            val first = execute(request)
            watchUpgrade(first.response.status.value)
            // A 401 on a request sent without a token is returned as is, since there is nothing to
            // refresh.
            if (first.response.status.value != HttpStatusCode.Unauthorized.value || access == null) return@intercept first
            if (request.attributes.contains(NoRetry)) return@intercept first // 이미 재시도한 요청
            // If the refresh yields no token, the original 401 response is returned to the caller.
            val newAccess = session.refresh(access) ?: return@intercept first
            request.headers[HttpHeaders.Authorization] = "Bearer $newAccess"
            // Marking the request before running it again means a second 401 is returned as is,
            // with no further refresh.
            request.attributes.put(NoRetry, Unit)
            execute(request)
        }
    }

    private fun watchUpgrade(status: Int) {
        if (status == UPGRADE_REQUIRED) _updateRequired.value = true
    }

    /**
     * 기기 식별자와 함께 사용자 로그인을 수행합니다.
     *
     * @return 세션에 영속 저장된 [AuthTokens].
     * @throws ApiException 서버가 로그인을 거부한 경우.
     */
    suspend fun login(username: String, password: String): AuthTokens {
        // Only the username is trimmed. The password is sent exactly as given.
        val response = plain.post("/v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginBody(deviceId = session.deviceId, username = username.trim(), password = password))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        val data = body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(TokenBody.serializer().nullable), it) }
            ?.data
            ?: throw ApiException(HttpStatusCode.InternalServerError.value, "\uc77c\uc2dc\uc801\uc778 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.")
        // A missing id, access token or refresh token fails as a 500. A missing username falls
        // back to the trimmed input.
        val tokens = AuthTokens(
            accountId = data.id ?: throw ApiException(HttpStatusCode.InternalServerError.value, "\uc77c\uc2dc\uc801\uc778 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."),
            username = data.username ?: username.trim(),
            accessToken = data.accessToken ?: throw ApiException(HttpStatusCode.InternalServerError.value, "\uc77c\uc2dc\uc801\uc778 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."),
            refreshToken = data.refreshToken ?: throw ApiException(HttpStatusCode.InternalServerError.value, "\uc77c\uc2dc\uc801\uc778 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694."),
        )
        // The tokens are persisted before they are returned, so later requests on http pick them
        // up.
        session.save(tokens)
        return tokens
    }

    /**
     * 서버 세션을 폐기하고 로컬 세션을 비웁니다. 서버 폐기에 실패해도 로컬은 항상 정리합니다.
     */
    suspend fun logout() {
        // The session is read once before the try, so the same tokens are used for the request.
        // With no session, no request is sent, but the session is still cleared.
        val current = session.current
        try {
            current?.let { tokens ->
                val response = plain.post("/v1/auth/logout") {
                    header(HttpHeaders.Authorization, "Bearer ${tokens.accessToken}")
                    contentType(ContentType.Application.Json)
                    setBody(LogoutBody(tokens.accessToken, session.deviceId, tokens.refreshToken))
                }
                response.ensureSuccess()
            }
        } catch (e: Throwable) {
            // Clears the session and rethrows, so the caller still sees the server failure.
            session.clear() // 서버 폐기 실패여도 로컬 세션은 항상 비웁니다
            throw e
        }
        session.clear()
    }

    /**
     * 저장하지 않은 토큰으로 남은 서버 세션을 정리합니다.
     *
     * - 토큰을 한 번 갱신해 보고, 성공하면 이 기기의 푸시 토큰 등록을 먼저 지웁니다.
     * - 이어서 서버 세션을 폐기합니다.
     * - 로컬 세션은 건드리지 않습니다.
     *
     * 항상 best-effort 이며, 각 단계의 실패는 무시합니다.
     */
    suspend fun discardLeftover(tokens: AuthTokens) {
        val deviceId = session.deviceId
        // Calls the refresher lambda directly. The refreshed tokens stay in this local only, and a
        // failed refresh falls back to the tokens passed in.
        val fresh = runCatching { session.refresher(tokens, deviceId) }.getOrNull()
        val access = fresh?.accessToken ?: tokens.accessToken
        // The push token is deleted only after a successful refresh, when the access token is
        // known to be fresh.
        if (fresh != null) {
            runCatching {
                plain.delete("/v1/firebase/token") {
                    header(HttpHeaders.Authorization, "Bearer $access")
                    contentType(ContentType.Application.Json)
                    setBody(PushTokenBody(deviceId))
                }.ensureSuccess()
            }
        }
        runCatching {
            plain.post("/v1/auth/logout") {
                header(HttpHeaders.Authorization, "Bearer $access")
                contentType(ContentType.Application.Json)
                // Logout sends the newest refresh token available, either the refreshed one or the
                // original.
                setBody(LogoutBody(access, deviceId, fresh?.refreshToken ?: tokens.refreshToken))
            }.ensureSuccess()
        }
    }

    /** `me` — 현재 사용자 식별 정보. */
    suspend fun me(): AuthProfile {
        val response = http.get("/v1/auth/me")
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        // A blank body or null data yields an empty AuthProfile, not an error.
        return body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(AuthProfile.serializer().nullable), it) }
            ?.data
            ?: AuthProfile()
    }

    /** `features` — 현재 인증 계정의 기능 정보. */
    suspend fun features(): AccountFeatures {
        val response = http.get("/v1/auth/features")
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        return body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(AccountFeatures.serializer().nullable), it) }
            ?.data
            ?: AccountFeatures()
    }

    /**
     * `/ws` 에 연결하는 소켓을 만듭니다(호출부가 connect/close 를 소유합니다).
     */
    fun createSocket(): TtcSocket =
        TtcSocket(this, CoroutineScope(SupervisorJob() + Dispatchers.Default))

    /** 상대 경로를 절대 URL 로 만듭니다. */
    fun resolveUrl(path: String): String = when {
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> "${baseUrl.trimEnd('/')}$path"
        else -> "${baseUrl.trimEnd('/')}/$path"
    }

    /** 소켓에 쓰는 `/ws` 주소(`wss://` + accessToken + client). */
    fun socketUrl(accessToken: String): String {
        val httpBase = baseUrl.trimEnd('/')
        val wsBase = when {
            httpBase.startsWith("https://") -> "wss://" + httpBase.removePrefix("https://")
            httpBase.startsWith("http://") -> "ws://" + httpBase.removePrefix("http://")
            else -> httpBase
        }
        return "$wsBase/ws?accessToken=$accessToken&client=${client.clientHeader}"
    }

    private fun build(engine: HttpClientEngine?, authorized: Boolean): HttpClient {
        // With expectSuccess off, non-2xx responses come back as responses, not exceptions, so the
        // interceptors can read 401 and 426 and each caller checks the status itself.
        val configure: HttpClientConfig<*>.() -> Unit = {
            expectSuccess = false
            install(ContentNegotiation) { json(apiJson) }
            install(HttpTimeout)
            if (authorized) install(WebSockets) // 인증 클라이언트에만 설치합니다
            install(UserAgent) { agent = client.userAgent }
            defaultRequest {
                url(baseUrl)
                // The client headers are appended to every request on both clients.
                client.headers().forEach { (k, v) -> headers.append(k, v) }
            }
        }
        return if (engine != null) HttpClient(engine, configure) else HttpClient(configure)
    }

    companion object {
        /** 운영 서버 기본 주소입니다. */
        const val PRODUCTION_URL = "https://api.app-server.example"

        /** 서버가 클라이언트 업데이트가 필요할 때 돌려주는 HTTP 상태입니다. */
        const val UPGRADE_REQUIRED = 426

        /**
         * A per-request attribute that records the one retry already made.
         */
        private val NoRetry = AttributeKey<Unit>("ttc.noRetry")
    }
}

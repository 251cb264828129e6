// Stand-in for the app's backend: login, tokens, the account, notification settings, push and app attest.
package org.selnonia.app.stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** JWT 모양의 액세스 토큰: header.payload.sig (base64url), payload 에 sub·sid·exp. */
class Tokens(private val seconds: Long) {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    class Claims(val accountId: Long, val sessionId: String, val exp: Long)

    fun access(accountId: Long, sessionId: String): String {
        val nowSec = System.currentTimeMillis() / 1000
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(
            buildJsonObject {
                put("sub", accountId.toString()); put("sid", sessionId)
                put("iat", nowSec); put("exp", nowSec + seconds); put("jti", UUID.randomUUID().toString())
            }.toString().toByteArray(),
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    fun refresh(): String = b64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** 서명이 맞으면 claims, 아니면 null. 만료는 여기서 보지 않는다. */
    fun read(token: String): Claims? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = sign("${parts[0]}.${parts[1]}")
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val obj = StubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        Claims(
            obj["sub"]!!.jsonPrimitive.content.toLong(),
            obj["sid"]!!.jsonPrimitive.content,
            obj["exp"]!!.jsonPrimitive.longOrNull!!,
        )
    }.getOrNull()

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64.encodeToString(mac.doFinal(data.toByteArray()))
    }
}

const val EXPIRED = "로그인이 만료되었습니다. 다시 로그인해 주세요."

/** 토큰의 계정. 서명·만료·세션·탈퇴를 본다. tx 안에서 부른다. */
fun Stub.accountOf(token: String): Account {
    val claims = tokens.read(token) ?: fail(HttpStatusCode.Unauthorized, EXPIRED)
    if (claims.exp <= System.currentTimeMillis() / 1000) fail(HttpStatusCode.Unauthorized, EXPIRED)
    val session = state.sessions[claims.sessionId]
    if (session == null || session.revoked) fail(HttpStatusCode.Unauthorized, EXPIRED)
    val account = state.account(claims.accountId)
    if (account == null || account.deactivated) fail(HttpStatusCode.Unauthorized, EXPIRED)
    return account
}

@Serializable
class LoginBody(val deviceId: String, val username: String, val password: String)

@Serializable
class RefreshBody(val accessToken: String, val refreshToken: String, val deviceId: String? = null)

@Serializable
class LogoutBody(val token: String? = null, val deviceId: String? = null, val refreshToken: String? = null)

@Serializable
class TokenReply(val id: Long, val username: String, val accessToken: String, val refreshToken: String)

@Serializable
class AuthProfileReply(
    val id: Long, val username: String, val email: String?, val emailConfirm: Boolean, val resetPassword: Boolean,
    val changeInformation: Boolean, val roles: List<RoleRow>, val permissions: List<Permission>,
)

@Serializable
class FeaturesReply(
    val staff: Boolean, val features: List<String>, val sns: SnsCaps, val chat: ChatCaps,
    val personalActivity: Boolean,
)

@Serializable
class ChatProfileReply(
    val nameSource: String, val nickname: String?, val username: String, val snsName: String?,
    val displayName: String, val staff: Boolean,
)

@Serializable
class ChatProfileBody(val nameSource: String, val nickname: String? = null)

@Serializable
class NotificationListReply(val total: Long, val list: List<NotificationRow>)

@Serializable
class NotificationBody(val id: Long, val email: Boolean, val browser: Boolean, val app: Boolean)

@Serializable
class PushBody(val deviceId: String, val token: String? = null)

@Serializable
class ChallengeReply(val challenge: String)

@Serializable
class AttestKeyBody(val keyId: String, val attestation: String, val challenge: String)

/** 직원에게 켜지는 기능 코드 전부. */
val ALL_FEATURES = listOf("ai.chat", "sns.basic", "sns.media", "chat.basic", "activity.personal")

fun Stub.features(a: Account): FeaturesReply {
    val hasProfile = state.snsProfile(a.id) != null
    return FeaturesReply(
        staff = a.staff,
        features = if (a.staff) ALL_FEATURES else a.features,
        sns = a.sns.copy(staff = a.staff, hasProfile = hasProfile),
        chat = a.chat.copy(staff = a.staff),
        personalActivity = a.personalActivity,
    )
}

fun Route.authRoutes(s: Stub) {
    post("/v1/auth/login") {
        val body = call.body<LoginBody>()
        val reply = s.tx {
            val a = accounts.find { it.username == body.username.trim() }
            if (a == null || a.password != body.password) fail(HttpStatusCode.Unauthorized, "아이디 또는 비밀번호가 맞지 않습니다.")
            if (a.deactivated) forbidden("탈퇴한 계정입니다.")
            val session = Session(UUID.randomUUID().toString(), a.id, body.deviceId, s.tokens.refresh())
            sessions[session.id] = session
            TokenReply(a.id, a.username, s.tokens.access(a.id, session.id), session.refreshToken)
        }
        call.ok(reply)
    }

    post("/v1/auth/refresh") {
        val body = call.body<RefreshBody>()
        val reply = s.tx {
            // 만료된 액세스 토큰도 받는다: 서명과 세션만 맞으면 된다.
            val claims = s.tokens.read(body.accessToken) ?: fail(HttpStatusCode.Unauthorized, EXPIRED)
            val session = sessions[claims.sessionId]
            if (session == null || session.revoked || session.refreshToken != body.refreshToken) {
                fail(HttpStatusCode.Unauthorized, EXPIRED)
            }
            val a = account(session.accountId)
            if (a == null || a.deactivated) fail(HttpStatusCode.Unauthorized, EXPIRED)
            session.refreshToken = s.tokens.refresh()
            TokenReply(a.id, a.username, s.tokens.access(a.id, session.id), session.refreshToken)
        }
        call.ok(reply)
    }

    post("/v1/auth/logout") {
        val body = call.body<LogoutBody>()
        val token = body.token ?: call.bearer()
        val sessionId = s.tx {
            val session = s.tokens.read(token)?.let { sessions[it.sessionId] }
                ?: sessions.values.find { it.refreshToken == body.refreshToken }
                ?: fail(HttpStatusCode.Unauthorized, EXPIRED)
            session.revoked = true
            session.id
        }
        s.hub.closeSession(sessionId)
        call.done()
    }

    get("/v1/auth/me") {
        val a = s.me(call)
        val reply = s.tx {
            AuthProfileReply(a.id, a.username, a.email, true, false, false, roleRows(a), a.permissions)
        }
        call.ok(reply)
    }

    get("/v1/auth/features") {
        val a = s.me(call)
        call.ok(s.tx { s.features(a) })
    }
}

fun Route.accountRoutes(s: Stub) {
    get("/v1/chat/profile") {
        val a = s.me(call)
        call.ok(s.tx { chatProfile(a) })
    }

    put("/v1/chat/profile") {
        val a = s.me(call)
        val body = call.body<ChatProfileBody>()
        val reply = s.tx {
            if (body.nameSource !in setOf("SNS", "NICKNAME", "USERNAME")) badRequest("이름 표시 방식을 골라 주세요.")
            val nickname = body.nickname?.trim()?.takeIf { it.isNotEmpty() }
            if (body.nameSource == "NICKNAME" && nickname == null) badRequest("닉네임을 입력해 주세요.")
            if (nickname != null && nickname.length > 20) badRequest("닉네임은 20자까지 쓸 수 있어요.")
            a.chatNameSource = body.nameSource
            a.chatNickname = nickname ?: a.chatNickname
            chatProfile(a)
        }
        call.ok(reply)
    }

    get("/v1/notification/getNotificationListByAccountId") {
        val a = s.me(call)
        val id = call.query("id")?.toLongOrNull() ?: a.id
        val reply = s.tx {
            val owner = ownAccount(a, id)
            val list = notificationsOf(owner)
            NotificationListReply(list.size.toLong(), list)
        }
        call.ok(reply)
    }

    put("/v1/notification/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        val body = call.body<List<NotificationBody>>()
        s.tx {
            val owner = ownAccount(a, id)
            val current = notificationsOf(owner)
            val changed = body.map { b ->
                val row = current.find { it.id == b.id } ?: notFound("알림 항목을 찾을 수 없습니다.")
                row.copy(email = b.email, browser = b.browser, app = b.app, customized = true)
            }
            owner.notifications = owner.notifications.filter { n -> changed.none { it.id == n.id } } + changed
        }
        call.done()
    }

    put("/v1/account/deactivated/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx {
            if (id != a.id) forbidden("본인 계정만 탈퇴할 수 있습니다.")
            a.deactivated = true
            sessions.values.filter { it.accountId == a.id }.forEach { it.revoked = true }
            presence.remove(a.id)
        }
        s.hub.closeAccount(a.id)
        call.done()
    }

    post("/v1/firebase/token") {
        val a = s.me(call)
        val body = call.body<PushBody>()
        s.tx { pushTokens[body.deviceId] = a.id to body.token }
        call.done()
    }

    delete("/v1/firebase/token") {
        val a = s.me(call)
        val body = call.body<PushBody>()
        s.tx { if (pushTokens[body.deviceId]?.first == a.id) pushTokens.remove(body.deviceId) }
        call.done()
    }

    get("/v1/app-attest/challenge") {
        val a = s.me(call)
        val challenge = s.tokens.refresh()
        s.tx { attestChallenges[challenge] = a.id }
        call.ok(ChallengeReply(challenge))
    }

    post("/v1/app-attest/key") {
        val a = s.me(call)
        val body = call.body<AttestKeyBody>()
        s.tx {
            if (attestChallenges.remove(body.challenge) != a.id) badRequest("기기 확인을 다시 시작해 주세요.")
            if (body.keyId.isBlank() || body.attestation.isBlank()) badRequest("기기 확인 정보가 비어 있습니다.")
            attestKeys[body.keyId] = a.id
        }
        call.done()
    }
}

/** 본인(또는 직원)만 다른 계정 id 를 다룬다. */
fun State.ownAccount(me: Account, id: Long): Account {
    if (id != me.id && !me.staff) forbidden("다른 계정의 정보는 볼 수 없습니다.")
    return account(id) ?: notFound("계정을 찾을 수 없습니다.")
}

fun State.chatProfile(a: Account) = ChatProfileReply(
    nameSource = a.chatNameSource,
    nickname = a.chatNickname,
    username = a.username,
    snsName = snsProfile(a.id)?.displayName,
    displayName = chatName(a),
    staff = a.staff,
)

// Stand-in for the app's backend: entry point, settings, envelope and the checks every call goes through.
package org.selnonia.app.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.encodeToJsonElement
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 설정. 환경 변수에서 읽고, 없으면 기본값. */
data class StubSettings(
    /** 액세스 토큰 수명(초). */
    val tokenSeconds: Long = 900,
    /** 이보다 낮은 `X-TTC-App-Version` 은 모든 호출에 426. */
    val minVersion: String = "1.0.0",
    /** 시드 데이터 파일 경로. null 이면 모듈에 든 `seed.json`. */
    val dataFile: String? = null,
) {
    companion object {
        fun fromEnv(): StubSettings = StubSettings(
            tokenSeconds = System.getenv("TTC_STUB_TOKEN_SECONDS")?.toLongOrNull() ?: 900,
            minVersion = System.getenv("TTC_STUB_MIN_VERSION")?.takeIf { it.isNotBlank() } ?: "1.0.0",
            dataFile = System.getenv("TTC_STUB_DATA")?.takeIf { it.isNotBlank() },
        )
    }
}

/** 떠 있는 서버 하나. */
class RunningStub internal constructor(
    private val server: EmbeddedServer<*, *>,
    val port: Int,
    internal val stub: Stub,
) {
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        stub.hub.closeAll()
        server.stop(100, 1_000)
    }
}

/** 새 상태(시드에서)로 서버를 띄운다. port 0 이면 빈 포트. */
fun startStub(port: Int = 0, settings: StubSettings = StubSettings.fromEnv()): RunningStub {
    val stub = Stub(State.load(settings.dataFile), settings)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(stub) }
    server.start(wait = false)
    val actual = runBlocking { server.engine.resolvedConnectors().first().port }
    return RunningStub(server, actual, stub)
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("TTC_STUB_PORT")?.toIntOrNull() ?: 18080
    val running = startStub(port)
    Runtime.getRuntime().addShutdownHook(Thread { running.stop() })
    println("TTC stand-in backend: ${running.baseUrl}  (Ctrl-C to stop)")
    Thread.currentThread().join()
}

/** 상태 + 설정 + 토큰 + 소켓 허브. 라우트가 모두 이것을 받는다. */
class Stub(val state: State, val settings: StubSettings) {
    val tokens = Tokens(settings.tokenSeconds)
    val hub = Hub()

    /** 상태를 한 번에 한 호출만 만진다. 블록 안에서는 멈추지 않는다. */
    fun <T> tx(block: State.() -> T): T = synchronized(state) { state.block() }
}

fun Application.stubModule(stub: Stub) {
    install(ContentNegotiation) { json(StubJson) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            val version = call.request.headers[VERSION_HEADER]
            if (version != null && versionBelow(version, stub.settings.minVersion)) {
                fail(HttpStatusCode.UpgradeRequired, "새 버전이 나왔어요. 앱을 업데이트해 주세요.")
            }
            // 소켓은 업그레이드 전에 토큰을 본다: 나쁜 토큰이면 401 로 거절한다.
            if (call.request.path() == "/ws") {
                stub.tx { stub.accountOf(call.request.queryParameters["accessToken"].orEmpty()) }
            }
            proceed()
        } catch (e: StubError) {
            call.reply(e.status, e.message, JsonNull)
            finish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // 받는 쪽이 먼저 끊었다(흐름 응답 도중 등): 보낼 곳이 없다.
        } catch (e: BadRequestException) {
            call.reply(HttpStatusCode.BadRequest, "요청 형식이 올바르지 않습니다.", JsonNull)
            finish()
        } catch (e: ContentTransformationException) {
            call.reply(HttpStatusCode.BadRequest, "요청 형식이 올바르지 않습니다.", JsonNull)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            call.reply(HttpStatusCode.InternalServerError, UNKNOWN, JsonNull)
            finish()
        }
    }
    routing {
        authRoutes(stub)
        accountRoutes(stub)
        activityRoutes(stub)
        boardRoutes(stub)
        chatRoutes(stub)
        snsRoutes(stub)
        aiRoutes(stub)
        fileRoutes(stub)
        // 나머지 주소도 봉투로 답한다.
        route("{...}") { handle { notFound("없는 주소예요.") } }
    }
}

// ---- 응답

const val VERSION_HEADER = "X-TTC-App-Version"
const val UNKNOWN = "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요."

val StubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}

@Serializable
class Envelope(val status: Int, val message: String?, val data: JsonElement?)

class StubError(val status: HttpStatusCode, override val message: String) : RuntimeException(message)

fun fail(status: HttpStatusCode, message: String): Nothing = throw StubError(status, message)
fun badRequest(message: String): Nothing = fail(HttpStatusCode.BadRequest, message)
fun forbidden(message: String): Nothing = fail(HttpStatusCode.Forbidden, message)
fun notFound(message: String): Nothing = fail(HttpStatusCode.NotFound, message)

suspend fun ApplicationCall.reply(status: HttpStatusCode, message: String?, data: JsonElement) {
    val body = StubJson.encodeToString(Envelope.serializer(), Envelope(status.value, message, data))
    respondText(body, ContentType.Application.Json, status)
}

/** 200 + 봉투. */
suspend inline fun <reified T> ApplicationCall.ok(data: T) =
    reply(HttpStatusCode.OK, "OK", StubJson.encodeToJsonElement(data))

/** 200 + 빈 data. */
suspend fun ApplicationCall.done() = reply(HttpStatusCode.OK, "OK", JsonNull)

/** JSON 본문. 형식이 틀리면 400. */
suspend inline fun <reified T : Any> ApplicationCall.body(): T = try {
    receive<T>()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    badRequest("요청 형식이 올바르지 않습니다.")
}

fun ApplicationCall.longParam(name: String): Long =
    parameters[name]?.toLongOrNull() ?: badRequest("요청 값이 올바르지 않습니다: $name")

fun ApplicationCall.query(name: String): String? = request.queryParameters[name]?.takeIf { it.isNotBlank() }

fun ApplicationCall.intQuery(name: String, default: Int): Int = query(name)?.toIntOrNull() ?: default

fun ApplicationCall.bearer(): String =
    request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        ?: fail(HttpStatusCode.Unauthorized, "로그인이 필요합니다.")

/** 이 호출의 계정. 토큰이 없거나 나쁘면 401. */
fun Stub.me(call: ApplicationCall): Account = tx { accountOf(call.bearer()) }

/** "1.0.1" < "1.2" 처럼 숫자 마디로 비교한다. */
fun versionBelow(version: String, min: String): Boolean {
    val a = version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val b = min.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x < y
    }
    return false
}

// ---- 서울 시각

val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

fun now(): LocalDateTime = LocalDateTime.now(SEOUL).withNano(0)
fun nowIso(): String = iso(now())
fun today(): LocalDate = LocalDate.now(SEOUL)
fun iso(t: LocalDateTime): String = t.format(ISO)
fun parseIso(s: String): LocalDateTime = LocalDateTime.parse(s.take(19), ISO)

/** 한 페이지: offset 부터 size 개. */
fun <T> List<T>.page(offset: Int, size: Int): List<T> =
    drop(offset.coerceAtLeast(0)).take(size.coerceIn(1, 1000))

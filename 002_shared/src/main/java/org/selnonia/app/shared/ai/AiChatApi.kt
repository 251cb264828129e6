/*
 * Wraps the shared HTTP client from TtcApi for AI chats: listing, detail, create and delete are
 * single requests whose JSON envelope is decoded into chat models, with empty bodies mapped to
 * defaults. ask starts its own coroutine, runs stream off the main thread, and passes each parsed
 * event back to the main thread through onEvent. stream reads the server-sent event body line by
 * line, turns finished blocks into AiStreamEvent values via parse, and stops at the first
 * finishing event. Errors become Failed or Blocked events instead of exceptions. The returned
 * Watcher holds the scope that owns this one stream.
 */
package org.selnonia.app.shared.ai

import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import java.util.concurrent.CancellationException

import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.Watcher
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException

/** AI 채팅 HTTP 클라이언트 (GET/POST/DELETE `/v1/ai/chat` + SSE 스트림). */
class AiChatApi(private val api: TtcApi) {

    /** 보관되지 않은 채팅 목록. 응답이 비면 빈 목록. */
    suspend fun chats(page: Int = 0, size: Int = 50): AiChatList {
        val response = api.http.get("/v1/ai/chat") {
            parameter("archived", false)
            parameter("page", page)
            parameter("size", size)
        }
        // The body is read before the status check so the error text reaches toApiException.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        // A blank body and an envelope whose data is null both give an empty AiChatList.
        return body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(AiChatList.serializer().nullable), it).data }
            ?: AiChatList()
    }

    /** 채팅 + 메시지(사용자/어시스턴트만 남긴다). */
    suspend fun detail(chatId: Long): AiChatDetail {
        val response = api.http.get("/v1/ai/chat/$chatId")
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        val chat = body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(AiChatDetail.serializer()), it).data }
        // Only messages with role "user" or "assistant" are kept, so a message with role "system"
        // is dropped; a blank body yields an empty AiChatDetail.
        return chat?.copy(messages = chat.messages.filter { it.role == "user" || it.role == "assistant" })
            ?: AiChatDetail()
    }

    /** 새 채팅 생성. data null 이면 일시 오류로 맞춰 던진다. */
    suspend fun create(): AiChat {
        val response = api.http.post("/v1/ai/chat") {
            contentType(ContentType.Application.Json)
            setBody(AiChatCreateBody())
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        // Success with no data is turned into a 500 ApiException, so callers never receive a null
        // chat.
        return body.takeIf { it.isNotBlank() }
            ?.let { apiJson.decodeFromString(ApiEnvelope.serializer(AiChat.serializer().nullable), it).data }
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    suspend fun delete(chatId: Long) {
        api.http.delete("/v1/ai/chat/$chatId").ensureSuccess()
    }

    /**
     * 프롬프트 전송 + SSE 스트리밍 (응답 완료까지 최대 STREAM_TIMEOUT_MS). 콜백은 메인 스레드로 민다.
     * 반환된 Watcher 로 스트림을 닫을 수 있다.
     */
    fun ask(chatId: Long, message: String, onEvent: (AiStreamEvent) -> Unit): Watcher {
        // Each call builds a fresh scope, and the Watcher returned below wraps only this scope.
        // The SupervisorJob means a failed child does not fail the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope.launch {
            val emit: suspend (AiStreamEvent) -> Unit = { ev ->
                withContext(Dispatchers.Main) { onEvent(ev) }
            }
            try {
                // The network read runs on Dispatchers.Default, while emit switches back to Main
                // for every event.
                withContext(Dispatchers.Default) { stream(chatId, message, emit) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                emit(failure(e))
            } catch (_: Exception) {
                // Any other error, such as a timeout or a dropped connection, becomes one generic
                // Failed event.
                emit(AiStreamEvent.Failed("연결이 끊겼어요. 잠시 뒤 다시 해 주세요."))
            }
        }
        return Watcher(scope)
    }

    /**
     * Throws ApiException for a non-success status; every other result is delivered through emit.
     */
    internal suspend fun stream(chatId: Long, message: String, emit: suspend (AiStreamEvent) -> Unit) {
        api.http.preparePost("/v1/ai/chat/$chatId/message/stream") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Text.EventStream)
            setBody(AiAskBody(message.trim()))
            // 전체 응답 시간과 무응답 허용 시간.
            timeout {
                // 660_000 ms is 11 minutes for the whole answer, and 180_000 ms is 3 minutes with
                // no bytes received.
                requestTimeoutMillis = STREAM_TIMEOUT_MS
                socketTimeoutMillis = SILENCE_TIMEOUT_MS
            }
        }.execute { response ->
            if (!response.status.isSuccess()) {
                throw toApiException(response.status.value, response.bodyAsText())
            }
            val channel = response.bodyAsChannel()
            // "message" is the default event name, and parse has no case for it, so blocks without
            // an event line are dropped.
            var eventName = "message"
            val data = StringBuilder()
            var terminal = false
            while (true) {
                // A null line means the body has ended.
                val line = channel.readUTF8Line() ?: break
                when {
                    // 빈 줄 = 이벤트 디스패치. 종료 이벤트를 받으면 수신을 멈춘다.
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) {
                            val ev = parse(eventName, data.toString())
                            if (ev != null) {
                                emit(ev)
                                // Reading stops at the first event whose finished flag is set. The
                                // terminal flag then stops the fallback failure below.
                                if (ev.finished) { terminal = true; break }
                            }
                        }
                        // Name and data are reset after every blank line, even when parse returned
                        // null.
                        eventName = "message"; data.clear()
                    }
                    line.startsWith(":") -> Unit // SSE 주석 줄
                    line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        // Several data lines join with newlines: "data: a" then "data:b" gives
                        // "a\nb". Only one leading space is removed. Lines with other fields, such
                        // as "id:", match no branch and are ignored.
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").removePrefix(" "))
                    }
                }
            }
            // If the body ends before a finishing event arrives, the caller still gets one closing
            // Failed event.
            if (!terminal) emit(AiStreamEvent.Failed("답을 끝까지 받지 못했어요. 다시 해 주세요."))
        }
    }

    /**
     * Status 402 maps to Blocked(quota = false), and 429 maps to Blocked(quota = true).
     */
    private fun failure(e: ApiException): AiStreamEvent = when (e.status) {
        HttpStatusCode.PaymentRequired.value -> AiStreamEvent.Blocked(quota = false)
        HttpStatusCode.TooManyRequests.value -> AiStreamEvent.Blocked(quota = true)
        else -> AiStreamEvent.Failed(e.message)
    }

    companion object {
        /** 응답 완료까지 최대 대기 (requestTimeoutMillis). */
        const val STREAM_TIMEOUT_MS = 660_000L
        /** 데이터 없이 기다릴 수 있는 최대 시간 (socketTimeoutMillis). */
        const val SILENCE_TIMEOUT_MS = 180_000L

        /** SSE data JSON → 이벤트. 알 수 없는 이벤트나 파싱 실패는 null. */
        internal fun parse(event: String, data: String): AiStreamEvent? = runCatching {
            // Because of runCatching, malformed JSON returns null and the event is skipped. A
            // missing id becomes 0L. An "error" event's data is plain text; its first non-blank
            // line becomes the message.
            when (event) {
                "question" -> AiStreamEvent.Question(
                    apiJson.parseToJsonElement(data).jsonObject["id"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
                // .content 는 따옴표 없는 문자열 값을 준다.
                "delta" -> AiStreamEvent.Delta(
                    apiJson.parseToJsonElement(data).jsonObject["t"]?.jsonPrimitive?.content ?: "",
                )
                "done" -> {
                    val obj = apiJson.parseToJsonElement(data).jsonObject
                    // A blank title, or the literal text "null", gives a null title.
                    val title = obj["chatTitle"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
                    AiStreamEvent.Done(obj["id"]?.jsonPrimitive?.longOrNull ?: 0L, title)
                }
                "limit" -> {
                    val kind = apiJson.parseToJsonElement(data).jsonObject["kind"]?.jsonPrimitive?.content
                    // Any kind other than "quota", including a missing one, gives quota = false.
                    AiStreamEvent.Blocked(quota = kind == "quota")
                }
                "error" -> AiStreamEvent.Failed(data.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }
                    ?: "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
                else -> null
            }
        }.getOrNull()
    }
}

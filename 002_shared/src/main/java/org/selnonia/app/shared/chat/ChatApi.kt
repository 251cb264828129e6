/*
 * Wraps the chat HTTP endpoints on the Ktor client held by `api.http`. Most reading calls follow
 * one pattern: read the body as text, throw `toApiException` on a non-success status, decode an
 * `ApiEnvelope` with `apiJson`, and fall back to a default when the body is blank or `data` is
 * null. Calls that create something (`send`, `sendMedia`, `direct`) instead throw
 * `ApiException(500)` when no data comes back. Pure actions only call `ensureSuccess`. Image
 * messages take two steps: first `upload` through the owned `FileApi` with target "chat", then
 * `sendMedia` with the returned `UploadedFile` list.
 */
package org.selnonia.app.shared.chat

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.file.FileApi
import org.selnonia.app.shared.file.UploadSource
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.shared.model.ChatCapabilities
import org.selnonia.app.shared.safety.ReportBody
import org.selnonia.app.shared.safety.ReportReason

/** `/v1/chat` 호출. */
class ChatApi(private val api: TtcApi) {

    /** 채팅 가능 여부. 응답 데이터가 없으면 기본값을 돌려준다. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun access(): ChatCapabilities {
        val resp = api.http.get("/v1/chat/access")
        val body = resp.bodyAsText()
        // The body is read before the status check so that the error text can go into the
        // exception.
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A blank body and a null `data` both give a default `ChatCapabilities()`, so callers
        // never get null.
        return if (body.isBlank()) ChatCapabilities()
        else apiJson.decodeFromString<ApiEnvelope<ChatCapabilities?>>(body).data ?: ChatCapabilities()
    }

    /** 내 채팅방 목록(최신순). */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun rooms(page: Int = 0, size: Int = 50): List<ChatRoom> {
        val resp = api.http.get("/v1/chat/room") {
            parameter("page", page)
            parameter("size", size)
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        val list = if (body.isBlank()) null
        else apiJson.decodeFromString<ApiEnvelope<ChatRoomList>>(body).data
        // A null `lastMessageId` counts as -1, so rooms with no messages sink to the bottom. Ties
        // are ordered by room id, highest first. Example: A(id 3, last 10), B(id 5, last null),
        // C(id 4, last 10) sorts to C, A, B.
        return list?.list.orEmpty()
            .sortedWith(
                compareByDescending<ChatRoom> { it.lastMessageId ?: -1L } // 새 메시지(id 큰 쪽)가 상단
                    .thenByDescending { it.id }
            )
    }

    /** 방 단건. 없으면(404) null. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun room(roomId: Long): ChatRoom? {
        // The `throw` on a bad status sits inside this try, so a 404 raised here is caught below
        // as well.
        try {
            val resp = api.http.get("/v1/chat/room/$roomId")
            val body = resp.bodyAsText()
            if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
            return if (body.isBlank()) null
            else apiJson.decodeFromString<ApiEnvelope<ChatRoom>>(body).data
        } catch (e: ApiException) {
            // Only an `ApiException` with status 404 becomes null. Other statuses and other
            // exception types still reach the caller.
            if (e.status != 404) throw e
            return null
        }
    }

    /** 메시지 페이지 조회. 화면엔 과거→최신 순으로 보이도록 뒤집는다. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun messages(roomId: Long, before: Long? = null, size: Int = 50): ChatMessagePage {
        val resp = api.http.get("/v1/chat/room/$roomId/message") {
            // `before` is sent as the "cursor" parameter only when it is not null. The first page
            // leaves it out.
            before?.let { parameter("cursor", it) }
            parameter("size", size)
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        val page = (if (body.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<ChatMessagePage>>(body).data)
            ?: ChatMessagePage()
        // 다른 방 메시지가 섞여 와도 현재 방 것만 남긴다(roomId 0은 허용).
        val safe = page.messages.filter { it.roomId == 0L || it.roomId == roomId }
        // The filter runs before the reversal, so the kept messages keep their relative order. The
        // other fields of the page are copied unchanged.
        return page.copy(messages = safe.reversed()) // 화면: 과거→최신
    }

    /** 메시지 전송. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun send(roomId: Long, content: String, replyToMessageId: Long? = null): ChatMessage {
        val resp = api.http.post("/v1/chat/room/$roomId/message") {
            contentType(ContentType.Application.Json)
            // The content is trimmed before sending. `type` and `file` take whatever defaults
            // `ChatSendBody` declares.
            setBody(ChatSendBody(content = content.trim(), replyToMessageId = replyToMessageId))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A success with no message data is still treated as a failure, so callers get either a
        // `ChatMessage` or an exception.
        return (if (body.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<ChatMessage?>>(body).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 이미지 첨부 업로드(target=chat). */
    suspend fun upload(bytes: ByteArray, fileName: String, mimeType: String): UploadedFile =
        files.upload(bytes, fileName, mimeType, "chat")

    /** UploadSource 업로드(target=chat). */
    suspend fun upload(source: UploadSource, fileName: String, mimeType: String): UploadedFile =
        files.upload(source, fileName, mimeType, "chat")

    /** 업로드된 이미지를 IMAGE 메시지로 전송: type=IMAGE + file=JSON(배열). */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun sendMedia(roomId: Long, uploads: List<UploadedFile>): ChatMessage {
        // The attachments are turned into a JSON array string and sent in the string field `file`,
        // not as a nested object. An empty `uploads` list produces "[]".
        val payload = buildJsonArray {
            uploads.forEach { up ->
                add(buildJsonObject {
                    // With no `fileName`, the last path segment is used: "chat/2/a.png" gives
                    // "a.png". A path with no '/' is used whole.
                    put("fileName", up.fileName ?: up.filePath.substringAfterLast('/'))
                    put("filePath", up.filePath)
                    put("fileType", up.extension)
                    // A missing size is sent as 0.
                    put("fileSize", up.fileSize ?: 0L)
                })
            }
        }.toString()
        val resp = api.http.post("/v1/chat/room/$roomId/message") {
            contentType(ContentType.Application.Json)
            setBody(ChatSendBody(type = "IMAGE", file = payload))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        return (if (body.isBlank()) null
        else apiJson.decodeFromString<ApiEnvelope<ChatMessage?>>(body).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 읽음 처리. */
    suspend fun markRead(roomId: Long, messageId: Long) {
        // The read position goes only in the query string. No request body is sent.
        val resp = api.http.post("/v1/chat/room/$roomId/read") {
            parameter("messageId", messageId)
        }
        resp.ensureSuccess()
    }

    /** 사용자 검색 — 새 채팅 시작용. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun contacts(query: String): List<ChatContact> {
        val q = query.trim()
        // The query is trimmed before the length check, so " a " (length 1 after trimming) returns
        // empty without any network call.
        if (q.length < 2) return emptyList() // 2자 미만은 요청하지 않는다
        val resp = api.http.get("/v1/chat/contact") { parameter("q", q) }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        val list = if (body.isBlank()) null
        else apiJson.decodeFromString<ApiEnvelope<List<ChatContact>>>(body).data
        return list ?: emptyList()
    }

    /** 1:1 방 개설/조회. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun direct(accountId: Long): ChatRoom {
        // The same endpoint either opens or returns the 1:1 room, as the doc comment says. A
        // success without room data throws, like `send` does.
        val resp = api.http.post("/v1/chat/room/direct") {
            contentType(ContentType.Application.Json)
            setBody(ChatDirectBody(targetAccountId = accountId))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        return (if (body.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<ChatRoom?>>(body).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 타이핑 신호. */
    suspend fun typing(roomId: Long) {
        // This sends an empty POST. Any non-success status makes `ensureSuccess` decide the
        // outcome.
        api.http.post("/v1/chat/room/$roomId/typing").ensureSuccess()
    }

    /** 방 나가기. */
    suspend fun leave(roomId: Long) {
        // Like `typing`, this needs only a successful status. No response data is read.
        api.http.post("/v1/chat/room/$roomId/leave").ensureSuccess()
    }

    /**
     * The initializer runs at construction even though it is declared after the methods, so
     * `upload` can use `files` on any instance.
     */
    private val files = FileApi(api) // multipart 업로드는 FileApi로 위임

    /** 채팅 신고. targetId: 신고 대상. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun report(targetType: String, targetId: Long, reason: ReportReason, detail: String? = null) {
        // The body is built by `ReportBody.of` before the request and sent as JSON. Only the
        // status is checked afterwards.
        val body = ReportBody.of(targetType, targetId, reason, detail)
        val resp = api.http.post("/v1/chat/report") {
            contentType(ContentType.Application.Json); setBody(body)
        }
        resp.ensureSuccess()
    }

    /** 사용자 차단. */
    suspend fun block(accountId: Long) { api.http.post("/v1/chat/block/$accountId").ensureSuccess() }

    /** 차단 해제. */
    suspend fun unblock(accountId: Long) { api.http.delete("/v1/chat/block/$accountId").ensureSuccess() }

    /** 내 차단 목록. */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun blocks(): List<ChatBlock> {
        val resp = api.http.get("/v1/chat/blocks")
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A blank body or null data gives an empty list, matching the `contacts` fallback.
        return (if (body.isBlank()) null else apiJson.decodeFromString<ApiEnvelope<List<ChatBlock>>>(body).data) ?: emptyList()
    }
}

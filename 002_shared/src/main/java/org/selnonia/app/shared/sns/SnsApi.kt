/*
 * Wraps the neighbourhood SNS endpoints around the shared HTTP client of TtcApi. Most calls follow
 * one path: send the request, read the whole body as text, and throw toApiException with the
 * status code and body on any non-success status. Otherwise they decode an ApiEnvelope whose data
 * is nullable, then turn a blank body or null data into a default value or an ApiException,
 * depending on whether the caller can go on without a result. Calls with nothing to return only
 * use ensureSuccess. uploadImage chains a FileApi upload into a media registration, and the
 * companion holds client-side handle and text-length helpers.
 */
package org.selnonia.app.shared.sns

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.file.FileApi
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.safety.ReportBody
import org.selnonia.app.shared.safety.ReportReason

/**
 * TTC 동네 SNS HTTP 클라이언트.
 *
 * 실패 응답은 `ApiException` 으로 던집니다.
 */
class SnsApi(private val api: TtcApi) {

    /**
     * Built on the same TtcApi, so file uploads go through the same client; only uploadImage uses
     * it.
     */
    private val files = FileApi(api)

    /** 내 기능 권한. 응답이 비어 있으면 기본값 객체를 돌려줍니다. */
    suspend fun access(): SnsCapabilities {
        val resp = api.http.get { url("/v1/sns/access") }
        val body = resp.bodyAsText()
        // The body is read before the status check so that the server's error text reaches
        // toApiException, and the check comes before decoding so a failed response is never parsed
        // as an envelope.
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A blank body and null envelope data both yield a fresh default SnsCapabilities, so
        // callers never receive null.
        return if (body.isBlank()) SnsCapabilities() else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsCapabilities.serializer().nullable), body).data
                ?: SnsCapabilities()
    }

    /** 내 프로필. 아직 프로필이 없으면 `null`. */
    suspend fun myProfile(): SnsProfile? {
        val resp = api.http.get { url("/v1/sns/profile/me") }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A blank success body is treated the same as null data: the account has no profile yet.
        if (body.isBlank()) return null
        return apiJson.decodeFromString(ApiEnvelope.serializer(SnsProfile.serializer().nullable), body).data
    }

    /** 핸들(@id) 사용 가능 여부. */
    suspend fun handleAvailable(handle: String): Boolean {
        val resp = api.http.get {
            url("/v1/sns/profile/handle-available")
            // The handle is only trimmed here, not checked against HANDLE; a blank body or null
            // data reads as not available (false).
            parameter("handle", handle.trim())
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        return if (body.isBlank()) false else
            apiJson.decodeFromString(ApiEnvelope.serializer(Boolean.serializer().nullable), body).data ?: false
    }

    /** 프로필을 만들거나 고칩니다. */
    suspend fun saveProfile(body: SnsProfileBody): SnsProfile {
        val resp = api.http.put {
            url("/v1/sns/profile")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // Unlike the read calls, a save that succeeds but returns no profile becomes
        // ApiException(500) with a generic retry message, because the caller needs the stored
        // profile back.
        return (if (text.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsProfile.serializer().nullable), text).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 피드. */
    suspend fun feed(feed: SnsFeed, before: Long? = null, size: Int = 20): SnsPostPage {
        val resp = api.http.get {
            url(feed.path)
            // before is a paging cursor sent only when non-null, so the first page omits it; size
            // is always sent and defaults to 20.
            if (before != null) parameter("before", before)
            parameter("size", size)
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A blank body or null data gives an empty SnsPostPage instead of an error.
        return (if (body.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsPostPage.serializer().nullable), body).data)
            ?: SnsPostPage()
    }

    /** 게시물과 스레드(댓글). [after] 이후부터 [size] 개를 불러옵니다. */
    suspend fun thread(postId: Long, after: Long? = null, size: Int = 20): SnsThread {
        val resp = api.http.get {
            url("/v1/sns/post/$postId")
            // after pages forward through the thread and is omitted when null; a missing result
            // falls back to an empty SnsThread.
            if (after != null) parameter("after", after)
            parameter("size", size)
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        return (if (body.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsThread.serializer().nullable), body).data)
            ?: SnsThread()
    }

    /** 게시물 조회 기록. */
    suspend fun markViewed(postId: Long) {
        val resp = api.http.post { url("/v1/sns/post/$postId/view") }
        // Only the status is checked, and no body is decoded.
        resp.ensureSuccess()
    }

    /** 좋아요 토글. 반환값은 토글 후 좋아요 상태. */
    suspend fun toggleLike(postId: Long): Boolean {
        val resp = api.http.post { url("/v1/sns/post/$postId/like") }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // The returned value is whatever state the server reports; a blank body or null data is
        // read as false.
        return if (body.isBlank()) false else
            apiJson.decodeFromString(ApiEnvelope.serializer(Boolean.serializer().nullable), body).data ?: false
    }

    /** 재게시 토글. 반환값은 토글 후 재게시 상태. */
    suspend fun repost(postId: Long): Boolean {
        val resp = api.http.post { url("/v1/sns/post/$postId/repost") }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // Same decoding as toggleLike: missing data reads as not reposted.
        return if (body.isBlank()) false else
            apiJson.decodeFromString(ApiEnvelope.serializer(Boolean.serializer().nullable), body).data ?: false
    }

    /** 글쓰기. 새 게시물 또는 [replyToPostId] 답글을 만듭니다. */
    suspend fun write(content: String, mediaIds: List<Long> = emptyList(),
                      replyToPostId: Long? = null): SnsPost {
        val resp = api.http.post {
            url("/v1/sns/post")
            contentType(ContentType.Application.Json)
            setBody(
                SnsPostBody(
                    content = content.trim().ifEmpty { null },
                    mediaIds = mediaIds.ifEmpty { null },
                    replyToPostId = replyToPostId,
                ),
            )
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // A successful write with no post in the response becomes ApiException(500).
        return (if (body.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsPost.serializer().nullable), body).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 내 게시물 삭제. */
    suspend fun delete(postId: Long) {
        val resp = api.http.delete { url("/v1/sns/post/$postId") }
        resp.ensureSuccess()
    }

    /** 동네 사진 업로드: 파일 업로드 → 미디어 등록 → 미디어 id. */
    suspend fun uploadImage(bytes: ByteArray, fileName: String, mimeType: String,
                            width: Int? = null, height: Int? = null): Long {
        // The file is uploaded first; if that throws, the media registration below is never sent.
        val uploaded = files.upload(bytes, fileName, mimeType, "sns")
        val resp = api.http.post {
            url("/v1/sns/media")
            contentType(ContentType.Application.Json)
            setBody(
                SnsMediaBody(
                    filePath = uploaded.filePath,
                    fileName = uploaded.fileName,
                    fileSize = bytes.size.toLong(),
                    width = width,
                    height = height,
                ),
            )
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // Only the id of the registered media is returned; a blank body or null data becomes
        // ApiException(500).
        return (if (text.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsMedia.serializer().nullable), text).data)?.id
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 공개 프로필 by 핸들(앞의 @ 는 떼어 냅니다). 없으면 404. */
    suspend fun profile(handle: String): SnsProfile {
        // removePrefix strips at most one leading "@": "@alice" requests by-handle/alice, while
        // "@@alice" still sends "@alice".
        val resp = api.http.get { url("/v1/sns/profile/by-handle/" + handle.removePrefix("@")) }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, text)
        // A blank body or null data is reported as ApiException(404), matching a user who was not
        // found.
        return (if (text.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsProfile.serializer().nullable), text).data)
            ?: throw ApiException(404, "사용자를 찾을 수 없어요.")
    }

    /** 프로필 게시물 목록. */
    suspend fun profilePosts(accountId: Long, before: Long? = null, size: Int = 20): SnsPostPage {
        val resp = api.http.get {
            url("/v1/sns/timeline/profile/$accountId")
            // The tab is fixed to posts; paging works as in feed, with before omitted when null
            // and size defaulting to 20.
            parameter("tab", "posts")
            if (before != null) parameter("before", before)
            parameter("size", size)
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        return (if (body.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(SnsPostPage.serializer().nullable), body).data)
            ?: SnsPostPage()
    }

    /** 신고. */
    suspend fun report(targetType: String, targetId: Long, reason: ReportReason, detail: String? = null) {
        val resp = api.http.post {
            url("/v1/sns/report")
            contentType(ContentType.Application.Json)
            // ReportBody.of builds the payload from the four arguments; targetType is passed
            // through as given.
            setBody(ReportBody.of(targetType, targetId, reason, detail))
        }
        // No response body is decoded; only a failure status throws.
        resp.ensureSuccess()
    }

    /** 계정 차단. */
    suspend fun block(accountId: Long) {
        val resp = api.http.post { url("/v1/sns/block/$accountId") }
        resp.ensureSuccess()
    }

    /** 차단 해제. */
    suspend fun unblock(accountId: Long) {
        val resp = api.http.delete { url("/v1/sns/block/$accountId") }
        resp.ensureSuccess()
    }

    /** 내가 차단한 계정 목록. */
    suspend fun blocks(): List<SnsProfile> {
        val resp = api.http.get { url("/v1/sns/blocks") }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw toApiException(resp.status.value, body)
        // The list elements are not nullable, but the envelope data may be null; a blank body or
        // null data gives an empty list.
        return (if (body.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(SnsProfile.serializer())), body).data)
            ?: emptyList()
    }

    /** 계정 뮤트. */
    suspend fun mute(accountId: Long) {
        val resp = api.http.post { url("/v1/sns/mute/$accountId") }
        resp.ensureSuccess()
    }

    /** 뮤트 해제. */
    suspend fun unmute(accountId: Long) {
        val resp = api.http.delete { url("/v1/sns/mute/$accountId") }
        resp.ensureSuccess()
    }

    /**
     * These helpers need no SnsApi instance, so input screens can validate before any request is
     * made.
     */
    companion object {
        /** 핸들 형식: 소문자·숫자·밑줄, 4~15자. */
        val HANDLE = Regex("^[a-z0-9_]{4,15}$")

        /** 표시 이름 최대 글자 수. */
        const val DISPLAY_NAME_MAX = 50

        /** 서로게이트 쌍을 1자로 세는 글자 수. */
        fun length(text: String): Int {
            // Counts characters with a surrogate pair counted as one, unlike String.length, which
            // counts UTF-16 units.
            var count = 0
            var i = 0
            while (i < text.length) {
                val c = text[i]
                // A well-formed pair advances two units, so "a😀" (3 units) counts 2; a high
                // surrogate at the end or one not followed by a low surrogate advances only one
                // unit and counts 1.
                i += if (Character.isHighSurrogate(c) && i + 1 < text.length && text[i + 1].isLowSurrogate()) 2 else 1
                count++
            }
            return count
        }
    }
}

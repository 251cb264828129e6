/*
 * Uploads bytes to the server and returns the server's UploadedFile record. Sources up to
 * CHUNK_SIZE go in one multipart request; larger ones go through three steps: an init call that
 * returns a session with an uploadId and chunk size, one PUT per numbered part in order, then a
 * complete call. For the init, single and complete responses, a non-success status becomes an
 * exception via toApiException, and a blank body or null envelope data becomes a generic 500
 * ApiException. Only the part PUTs are retried.
 */
package org.selnonia.app.shared.file

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException

/**
 * 파일 업로드. 단일 multipart 또는 대용량 청크로 올려 [UploadedFile]을 돌려준다.
 */
class FileApi(private val api: TtcApi) {
    companion object {
        /** 기본 청크 크기(8MB). 이 크기 이하면 단일 업로드. */
        const val CHUNK_SIZE = 8 * 1024 * 1024
    }

    /** 바이트를 업로드해 [UploadedFile]을 돌려준다. 크면 청크, 아니면 단일. */
    suspend fun upload(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        category: String,
    ): UploadedFile = upload(BytesSource(bytes), fileName, mimeType, category)

    /**
     * [source]를 업로드해 [UploadedFile]을 돌려준다. 크면 청크 단위로 잘라 청크 업로드, 아니면 단일 multipart.
     * 청크는 한 조각씩 꺼내 쓴다.
     */
    suspend fun upload(
        source: UploadSource,
        fileName: String,
        mimeType: String,
        category: String,
    ): UploadedFile =
        if (source.size <= CHUNK_SIZE) {
            // The size is at most CHUNK_SIZE here, so the toInt conversion cannot overflow and the
            // whole source is read in one call.
            single(source.read(0, source.size.toInt()), fileName, mimeType, category)
        } else {
            chunked(source, fileName, category)
        }

    private suspend fun single(bytes: ByteArray, fileName: String, mimeType: String, category: String): UploadedFile {
        val meta = buildJsonObject { put("category", category) }.toString()
        val response = api.http.submitFormWithBinaryData(
            url = "/v1/file/upload",
            formData = formData {
                append("fileMeta", meta)
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    // Double quotes are removed from the name so they cannot end the quoted
                    // filename value early.
                    append(HttpHeaders.ContentDisposition, "filename=\"${fileName.replace("\"", "")}\"")
                })
            },
        )
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw toApiException(response.status.value, body)
        // The body is read as text first so an empty success response maps to the generic error
        // rather than failing in the JSON decoder.
        return (if (body.isBlank()) null else apiJson.decodeFromString(ApiEnvelope.serializer(UploadedFile.serializer().nullable), body).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    private suspend fun chunked(source: UploadSource, fileName: String, category: String): UploadedFile {
        // init
        val initResponse = api.http.post("/v1/file/upload/chunked/init") {
            contentType(ContentType.Application.Json)
            // The client sends its default chunk size, but the loop below uses whatever size the
            // session returns.
            setBody(ChunkedInitBody(fileName, source.size, CHUNK_SIZE.toLong(), category))
        }
        val initBody = initResponse.bodyAsText()
        if (!initResponse.status.isSuccess()) throw toApiException(initResponse.status.value, initBody)
        val session = (if (initBody.isBlank()) null else {
            apiJson.decodeFromString(ApiEnvelope.serializer(ChunkedSession.serializer().nullable), initBody).data
        }) ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
        // A zero or negative size from the server falls back to CHUNK_SIZE; for example, 20 MiB
        // with 8 MiB chunks sends parts 1, 2 and 3 of 8, 8 and 4 MiB.
        val chunkSize = session.chunkSize.takeIf { it > 0 }?.toInt() ?: CHUNK_SIZE

        // Part numbers start at 1 and rise by one per request, so parts are sent strictly in
        // source order.
        var partNumber = 1
        var offset = 0L
        while (offset < source.size) {
            val len = minOf(chunkSize.toLong(), source.size - offset).toInt()
            val part = source.read(offset, len)
            // An empty read would leave the offset unchanged and loop forever, so it aborts the
            // upload instead.
            if (part.isEmpty()) throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
            retry {
                api.http.put("/v1/file/upload/chunked/${session.uploadId}/$partNumber") {
                    contentType(ContentType.Application.OctetStream)
                    setBody(part)
                }.ensureSuccess()
            }
            // The offset advances by the bytes actually read, so a short read is followed by
            // another, smaller part.
            offset += part.size
            partNumber++
        }

        // complete
        val completeResponse = api.http.post("/v1/file/upload/chunked/${session.uploadId}/complete")
        // Completion is only requested after every part PUT has succeeded.
        val completeBody = completeResponse.bodyAsText()
        if (!completeResponse.status.isSuccess()) throw toApiException(completeResponse.status.value, completeBody)
        return (if (completeBody.isBlank()) null else apiJson.decodeFromString(ApiEnvelope.serializer(UploadedFile.serializer().nullable), completeBody).data)
            ?: throw ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }

    /** 일시 오류는 [times]회까지 시도한다. ApiException은 즉시 전파. */
    private suspend fun retry(times: Int = 3, block: suspend () -> Unit) {
        var last: Exception? = null
        repeat(times) {
            try {
                block()
                return
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                last = e
            }
        }
        // After all attempts fail, the last exception is thrown; with times of 0 nothing runs and
        // the generic 500 error is thrown.
        throw last ?: ApiException(500, "일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
    }
}

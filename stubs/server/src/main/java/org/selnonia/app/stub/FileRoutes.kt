// Stand-in for the app's backend: single and chunked uploads, and serving stored (and seeded) files without auth.
package org.selnonia.app.stub

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

@Serializable
class UploadedReply(val fileName: String, val filePath: String, val fileType: String, val fileSize: Long, val fileUrl: String)

@Serializable
class ChunkedInitBody(val fileName: String, val totalSize: Long, val chunkSize: Long, val category: String)

@Serializable
class ChunkedReply(val uploadId: String, val chunkSize: Long, val totalParts: Int)

const val CHUNK = 8L * 1024 * 1024

private val TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "heic" to "image/heic", "mp4" to "video/mp4", "mov" to "video/quicktime", "m4v" to "video/x-m4v", "webm" to "video/webm",
    "pdf" to "application/pdf", "txt" to "text/plain",
)

fun extensionOf(name: String) = name.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(8)

fun typeOf(name: String) = TYPES[extensionOf(name)] ?: "application/octet-stream"

/** 분류 확인: chat, sns, activity/{role}/{recordId}(내 기록). */
fun State.checkCategory(a: Account, category: String) {
    val parts = category.split('/')
    val ok = when (parts[0]) {
        "chat", "sns" -> parts.size == 1
        "activity" -> parts.size == 3 && parts[2].toLongOrNull()?.let { id -> records.any { it.id == id && it.accountId == a.id } } == true
        else -> false
    }
    if (!ok) badRequest("파일을 올릴 곳이 올바르지 않아요.")
}

/** 받은 파일을 저장하고 응답을 만든다. 경로는 uploads/{분류}/{uuid}.{확장자}. */
fun State.store(a: Account, category: String, fileName: String, contentType: String?, bytes: ByteArray): UploadedReply {
    if (bytes.isEmpty()) badRequest("빈 파일은 올릴 수 없어요.")
    val ext = extensionOf(fileName).ifEmpty { "bin" }
    val path = "uploads/$category/${UUID.randomUUID()}.$ext"
    val type = contentType?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: typeOf(fileName)
    uploads[path] = Upload(path, fileName, type, bytes, a.id)
    return UploadedReply(fileName, path, ext, bytes.size.toLong(), "/files/$path")
}

fun Route.fileRoutes(s: Stub) {
    post("/v1/file/upload") {
        val a = s.me(call)
        var category: String? = null
        var file: Triple<String, String?, ByteArray>? = null
        call.receiveMultipart(formFieldLimit = CHUNK + 1024 * 1024).forEachPart { part ->
            when (part) {
                is PartData.FormItem -> if (part.name == "fileMeta") {
                    category = runCatching { (StubJson.parseToJsonElement(part.value) as JsonObject)["category"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                }
                is PartData.FileItem -> if (part.name == "file") {
                    file = Triple(part.originalFileName ?: "file", part.contentType?.toString(), part.provider().toByteArray())
                }
                else -> Unit
            }
            part.dispose()
        }
        val (name, type, bytes) = file ?: badRequest("올릴 파일이 없어요.")
        val reply = s.tx {
            val cat = category ?: badRequest("파일을 올릴 곳이 없어요.")
            checkCategory(a, cat)
            store(a, cat, name, type, bytes)
        }
        call.ok(reply)
    }

    post("/v1/file/upload/chunked/init") {
        val a = s.me(call)
        val body = call.body<ChunkedInitBody>()
        val reply = s.tx {
            checkCategory(a, body.category)
            if (body.totalSize <= 0) badRequest("빈 파일은 올릴 수 없어요.")
            val chunk = body.chunkSize.takeIf { it > 0 } ?: CHUNK
            val parts = ((body.totalSize + chunk - 1) / chunk).toInt()
            val up = ChunkedUpload(UUID.randomUUID().toString(), a.id, body.fileName, body.totalSize, chunk, parts, body.category)
            chunked[up.id] = up
            ChunkedReply(up.id, up.chunkSize, up.totalParts)
        }
        call.ok(reply)
    }

    put("/v1/file/upload/chunked/{uploadId}/{part}") {
        val a = s.me(call)
        val part = call.parameters["part"]?.toIntOrNull() ?: badRequest("조각 번호가 없어요.")
        val bytes = call.receive<ByteArray>()
        s.tx {
            val up = chunked[call.parameters["uploadId"]]?.takeIf { it.ownerId == a.id } ?: notFound("업로드를 찾을 수 없어요.")
            if (part !in 1..up.totalParts) badRequest("조각 번호가 올바르지 않아요.")
            if (bytes.size.toLong() > up.chunkSize || bytes.isEmpty()) badRequest("조각 크기가 올바르지 않아요.")
            up.parts[part] = bytes
        }
        call.done()
    }

    post("/v1/file/upload/chunked/{uploadId}/complete") {
        val a = s.me(call)
        val reply = s.tx {
            val up = chunked[call.parameters["uploadId"]]?.takeIf { it.ownerId == a.id } ?: notFound("업로드를 찾을 수 없어요.")
            if (up.parts.size != up.totalParts) badRequest("아직 받지 못한 조각이 있어요.")
            val bytes = up.parts.values.fold(ByteArray(0)) { acc, b -> acc + b }
            if (bytes.size.toLong() != up.totalSize) badRequest("받은 크기가 처음 알린 크기와 달라요.")
            chunked.remove(up.id)
            store(a, up.category, up.fileName, null, bytes)
        }
        call.ok(reply)
    }

    // 로그인 없이 받는다(이미지 로더가 인증 헤더를 붙이지 않는다).
    get("/files/{path...}") {
        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
        if (path.split('/').any { it == ".." || it.isEmpty() }) notFound("파일을 찾을 수 없어요.")
        val stored = s.tx { uploads[path] }
        val (bytes, type, name) = stored?.let { Triple(it.bytes, it.contentType, it.fileName) }
            ?: Stub::class.java.getResourceAsStream("/files/$path")?.use { Triple(it.readBytes(), typeOf(path), path.substringAfterLast('/')) }
            ?: notFound("파일을 찾을 수 없어요.")
        if (call.query("download") != null) {
            call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString())
        }
        call.respondBytes(bytes, ContentType.parse(type))
    }
}

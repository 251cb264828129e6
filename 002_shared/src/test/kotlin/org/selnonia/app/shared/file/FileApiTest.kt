/*
 * Exercises file uploads through ChatApi, mostly against a stub server started once for the class.
 * An HttpSend interceptor records each outgoing method and path into sent, with upload ids
 * normalised so the list can be compared exactly. A payload of exactly CHUNK_SIZE bytes goes in a
 * single POST, while larger ones go through init, numbered PUT parts and a complete call; each
 * result is downloaded back to compare bytes. A mock-engine case checks that the server's
 * chunkSize overrides the client's, and that a thrown IOException is retried while an HTTP error
 * is not.
 */
package org.selnonia.app.shared.file

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.encodedPath
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.AfterClass
import org.junit.BeforeClass
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.chat.ChatApi
import org.selnonia.app.shared.login
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.shared.testClient
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub

/** Uploads through [ChatApi] (as the messenger sends photos) to the stand-in server. */
class FileApiTest {
    companion object {
        /**
         * Started once before the class and stopped after it, with 900-second tokens and a minimum
         * client version of 1.0.0.
         */
        lateinit var stub: RunningStub

        @BeforeClass @JvmStatic
        fun start() { stub = startStub(0, StubSettings(tokenSeconds = 900, minVersion = "1.0.0")) }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()
    }

    /**
     * JUnit creates a new instance for each test method, so each test sees only its own requests.
     */
    private val sent = mutableListOf<String>()

    private fun TtcApi.recorded() = apply {
        http.plugin(HttpSend).intercept { request ->
            sent += "${request.method.value} ${request.url.encodedPath.replace(Regex("/chunked/(?!init)[^/]+"), "/chunked/ID")}"
            execute(request)
        }
    }

    /**
     * Downloads through the same client, passing previewUrl through resolveUrl; the !! fails the
     * test if the upload returned no preview URL.
     */
    private suspend fun TtcApi.download(file: UploadedFile) = http.get(resolveUrl(file.previewUrl!!)).readRawBytes()

    @Test
    fun uploadsUpTo8MiBInOneRequest() = runBlocking {
        val api = stub.login("member1").recorded()
        val bytes = Random(1).nextBytes(FileApi.CHUNK_SIZE)
        // Exactly CHUNK_SIZE bytes still go in one request. The double quote is stripped from the
        // name, and the extension comes back lower-cased.
        val file = ChatApi(api).upload(bytes, "my\"photo.JPG", "image/jpeg")
        assertEquals(listOf("POST /v1/file/upload"), sent)
        assertEquals("myphoto.JPG", file.fileName)
        assertEquals("jpg", file.extension)
        assertEquals(bytes.size.toLong(), file.fileSize)
        assertContentEquals(bytes, api.download(file))
    }

    @Test
    fun uploadsLargerFilesInParts() = runBlocking {
        val api = stub.login("member1").recorded()
        // Two full chunks plus 5 bytes make three parts, numbered from 1.
        val bytes = Random(2).nextBytes(2 * FileApi.CHUNK_SIZE + 5)
        val file = ChatApi(api).upload(BytesSource(bytes), "clip.mp4", "video/mp4")
        assertEquals(
            listOf(
                "POST /v1/file/upload/chunked/init",
                "PUT /v1/file/upload/chunked/ID/1",
                "PUT /v1/file/upload/chunked/ID/2",
                "PUT /v1/file/upload/chunked/ID/3",
                "POST /v1/file/upload/chunked/ID/complete",
            ),
            sent,
        )
        assertEquals(bytes.size.toLong(), file.fileSize)
        assertEquals("mp4", file.extension)
        assertContentEquals(bytes, api.download(file))
    }

    @Test
    fun partsFollowTheServerChunkSizeAndOnlyNetworkFailuresAreRetried() = runBlocking {
        val sizes = mutableListOf<String>()
        // Makes the first attempt at part 1 throw, so the retry shows up as a second identical
        // entry in sizes.
        var failNext = true
        val api = TtcApi(
            "http://127.0.0.1", testClient, MemorySecureStore(),
            MockEngine { request ->
                val path = request.url.encodedPath
                // PUT entries carry the body length, which shows how the data was cut.
                sizes += if (request.method == HttpMethod.Put) "$path ${request.body.contentLength}" else path
                fun json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
                    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
                when {
                    // The server asks for 6291456-byte parts, and the client uses that size
                    // instead of FileApi.CHUNK_SIZE.
                    path.endsWith("/init") -> json("""{"data":{"uploadId":"u1","chunkSize":6291456}}""")
                    path.endsWith("/1") && failNext -> { failNext = false; throw IOException("reset") }
                    // A 200 with an empty body counts as a successful part, since part 2 is sent
                    // next.
                    path.endsWith("/1") -> json("")
                    else -> json("""{"message":"조각 오류"}""", HttpStatusCode.BadRequest)
                }
            },
        )
        // CHUNK_SIZE + 1 bytes forces the chunked path. Part 2 gets a 400, whose message becomes
        // the ApiException message.
        val e = assertFailsWith<ApiException> { ChatApi(api).upload(ByteArray(FileApi.CHUNK_SIZE + 1), "a.bin", "application/octet-stream") }
        assertEquals("조각 오류", e.message)
        // Part 1 appears twice (IOException, then success) and part 2 once, since the 400 is not
        // retried. 6291456 + 2097153 equals CHUNK_SIZE + 1, and no complete call follows the
        // failure.
        assertEquals(
            listOf(
                "/v1/file/upload/chunked/init",
                "/v1/file/upload/chunked/u1/1 6291456",
                "/v1/file/upload/chunked/u1/1 6291456",
                "/v1/file/upload/chunked/u1/2 2097153",
            ),
            sizes,
        )
    }
}

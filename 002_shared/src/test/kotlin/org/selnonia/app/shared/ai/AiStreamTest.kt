/*
 * Feeds hand-written text/event-stream bodies through a MockEngine into AiChatApi. The tests check
 * how SSE framing becomes AiStreamEvents, how the first terminal event ends a stream, and how ask
 * turns HTTP refusals into events. events runs stream to completion and returns every event handed
 * to the callback.
 */
package org.selnonia.app.shared.ai

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.testClient
import org.selnonia.app.shared.useTestMain
import org.selnonia.app.shared.storage.MemorySecureStore

/** Stream replies the stand-in never sends: broken, cut-off and oddly framed SSE, 429 and gateway errors. */
class AiStreamTest {

    private fun api(status: HttpStatusCode, body: String) = AiChatApi(
        TtcApi(
            "http://127.0.0.1", testClient, MemorySecureStore(),
            MockEngine { respond(body, status, headersOf(HttpHeaders.ContentType, "text/event-stream")) },
        ),
    )

    private fun events(body: String): List<AiStreamEvent> = runBlocking {
        val out = mutableListOf<AiStreamEvent>()
        api(HttpStatusCode.OK, body).stream(1, "q") { out += it }
        out
    }

    @Test
    fun readsFramingRulesAndFailsWhenTheStreamIsCutOff() {
        // Only the question and the delta split over two data lines come through; comment and id
        // lines, malformed JSON, an unknown event name, unnamed events and an event without data
        // yield nothing.
        val got = events(
            """
            : comment
            id: 7
            event: question
            data: {"id":41}

            event: delta
            data: {"t":"a"
            data: }

            event: delta
            data: not json

            event: surprise
            data: {"t":"x"}

            data: {"t":"default name"}

            event: delta

            data:  {"t":"b"}

            event: done
            data: {"id":42}
            """.trimIndent(),
        )
        // The unterminated done event is never dispatched, so the cut stream fails.
        assertEquals(
            listOf(
                AiStreamEvent.Question(41),
                AiStreamEvent.Delta("a"),
                AiStreamEvent.Failed("답을 끝까지 받지 못했어요. 다시 해 주세요."),
            ),
            got,
        )
    }

    @Test
    fun stopsAtTheFirstTerminalEvent() {
        // Done ends the stream, so the late delta after it is never delivered.
        assertEquals(
            listOf(AiStreamEvent.Delta("x"), AiStreamEvent.Done(42, null)),
            events("event: delta\ndata: {\"t\":\"x\"}\n\nevent: done\ndata: {\"id\":42,\"chatTitle\":null}\n\nevent: delta\ndata: {\"t\":\"late\"}\n\n"),
        )
        // The error text is the first data line only.
        assertEquals(listOf(AiStreamEvent.Failed("모델 오류")), events("event: error\ndata: 모델 오류\ndata: detail\n\n"))
        // A blank error text falls back to the default message.
        assertEquals(listOf(AiStreamEvent.Failed(ApiException.UNKNOWN)), events("event: error\ndata:  \n\n"))
        // A limit of kind plan is a Blocked that is not a quota block.
        assertEquals(listOf(AiStreamEvent.Blocked(quota = false)), events("event: limit\ndata: {\"kind\":\"plan\"}\n\n"))
    }

    @Test
    fun askTurnsRefusalsIntoEvents() {
        // ask resumes on Main, which a plain test JVM does not have without this.
        useTestMain()
        fun first(status: HttpStatusCode, body: String): AiStreamEvent = runBlocking {
            val got = Channel<AiStreamEvent>(Channel.UNLIMITED)
            api(status, body).ask(1, "q") { got.trySend(it) }
            withTimeout(10_000) { got.receive() }
        }
        // Through ask, 429 becomes a quota block and a 502 becomes Failed with the server's
        // message.
        assertEquals(AiStreamEvent.Blocked(quota = true), first(HttpStatusCode.TooManyRequests, ""))
        assertEquals(AiStreamEvent.Failed("잠시 후에"), first(HttpStatusCode.BadGateway, """{"status":502,"message":"잠시 후에"}"""))
    }
}

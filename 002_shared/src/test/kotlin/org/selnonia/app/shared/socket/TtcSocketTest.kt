/*
 * Runs one end-to-end scenario of the realtime socket against a stub server. Two members log in,
 * member1 gets a socket, and a collector on Dispatchers.Default copies its events into an
 * unlimited channel. The stub's /stub/events endpoint injects frames into member1's socket, which
 * lets the test confirm the socket is live and force an expired event. member2 sends a real chat
 * message through ChatApi. The finally block stops the socket and the collector, and the last
 * check confirms the stopped socket stays STOPPED.
 */
package org.selnonia.app.shared.socket

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.AfterClass
import org.junit.BeforeClass
import org.selnonia.app.shared.chat.ChatApi
import org.selnonia.app.shared.chat.ChatEvent
import org.selnonia.app.shared.countRefreshes
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.shared.login
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub

/** The realtime socket against the stand-in server, read the way AppModel and the messenger read it. */
class TtcSocketTest {
    companion object {
        lateinit var stub: RunningStub

        @BeforeClass @JvmStatic
        fun start() { stub = startStub(0, StubSettings(tokenSeconds = 900, minVersion = "1.0.0")) }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()
    }

    @Test
    fun deliversChatMessagesAndNoticesAndRecoversFromExpiry() = runBlocking {
        val member1 = stub.login("member1")
        val member2 = stub.login("member2")
        val socket = member1.createSocket()
        // The channel is UNLIMITED, so the collector never suspends on send while the test is
        // waiting elsewhere.
        val events = Channel<SocketEvent>(Channel.UNLIMITED)
        val collector = CoroutineScope(Dispatchers.Default)
        collector.launch { socket.events.collect { events.send(it) } }
        // Discards events of other types and suspends until one of the wanted type arrives.
        suspend fun next(type: String): SocketEvent {
            var e = events.receive()
            while (e.type != type) e = events.receive()
            return e
        }
        val id = member1.session.current!!.accountId
        // Posts a raw frame to the stub, addressed by member1's account id.
        suspend fun push(event: String) = member1.http.post("/stub/events/$id") { setBody(event) }
        // Pushes a permission event through the stand-in's test door until the socket hands it on.
        suspend fun roundTrip() = withTimeout(10_000) {
            // Each attempt pushes a frame and waits up to 500 ms for it. The loop repeats until
            // one attempt sees the event, and withTimeout stops it after 10 seconds in all.
            while (withTimeoutOrNull(500) { push("""{"type":"permission"}"""); next("permission") } == null) Unit
        }
        try {
            socket.start()
            // Waits for CONNECTED, and the roundTrip that follows confirms injected frames
            // actually arrive.
            withTimeout(10_000) { socket.state.first { it == SocketState.CONNECTED } }
            roundTrip()

            // member2 writes in their direct room (room 1): member1 gets the message and a notice.
            ChatApi(member2).send(1, " 안녕하세요 ")
            val message = withTimeout(10_000) { ChatEvent.from(next("chat.message")) as ChatEvent.Message }
            assertEquals(1L, message.roomId)
            // The spaces around the sent text are gone by the time the message arrives.
            assertEquals("안녕하세요", message.message.content)
            val notice = InboxNotice.from(withTimeout(10_000) { next("notification") })!!
            assertEquals(AppLink.ChatRoom(1), notice.link)

            // An expired token makes the socket refresh once and reconnect.
            val refreshes = member1.countRefreshes()
            push("""{"type":"expired"}""")
            withTimeout(10_000) { while (refreshes() < 1) delay(20) }
            // A second roundTrip shows the reconnected socket delivers again, and a count of
            // exactly 1 shows the refresh did not repeat.
            roundTrip()
            assertEquals(1, refreshes())
        } finally {
            // Both run even when an assertion fails, so neither the socket nor the collector
            // outlives the test.
            socket.stop()
            collector.cancel()
        }
        // The cancelled loop must not report itself as waiting to reconnect.
        assertNull(withTimeoutOrNull(500) { socket.state.first { it != SocketState.STOPPED } })
    }
}

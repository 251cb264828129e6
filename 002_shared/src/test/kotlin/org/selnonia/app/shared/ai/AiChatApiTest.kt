/*
 * Exercises AiChatApi against a local stub server: creating a chat, streaming an answer, reading
 * it back, listing and deleting, and the stub's two refusals. events runs stream and collects each
 * AiStreamEvent in arrival order. A successful answer therefore reads as one Question, several
 * Delta pieces and a Done.
 */
package org.selnonia.app.shared.ai

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.login
import org.selnonia.app.shared.useTestMain
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub

/** The AI chat and its answer stream against the stand-in server. */
class AiChatApiTest {
    companion object {
        lateinit var stub: RunningStub

        @BeforeClass @JvmStatic
        fun start() { stub = startStub(0, StubSettings(tokenSeconds = 900, minVersion = "1.0.0")) }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()
    }

    private suspend fun AiChatApi.events(chatId: Long, message: String) =
        mutableListOf<AiStreamEvent>().also { out -> stream(chatId, message) { out += it } }

    @Test
    fun streamsAnAnswerThatStaysInTheChat() = runBlocking {
        val ai = AiChatApi(stub.login("staff"))
        val chat = ai.create()
        val events = ai.events(chat.id, "  오늘 뭐 할까?  ")

        val question = events.first() as AiStreamEvent.Question
        val done = events.last() as AiStreamEvent.Done
        // Every event between the first and the last must be a Delta; any other type fails the
        // cast.
        val deltas = events.drop(1).dropLast(1).map { (it as AiStreamEvent.Delta).text }
        assertTrue(deltas.size > 1)
        // The question arrives trimmed and becomes the chat title once the answer is done.
        assertEquals("오늘 뭐 할까?", done.chatTitle)

        val detail = ai.detail(chat.id)
        // The stored messages are the question and the joined deltas, under the ids the stream
        // reported.
        assertEquals(
            listOf(question.id to "오늘 뭐 할까?", done.messageId to deltas.joinToString("")),
            detail.messages.map { it.id to it.content },
        )
        assertEquals(listOf("user", "assistant"), detail.messages.map { it.role })
        assertEquals("오늘 뭐 할까?", ai.chats().list.single { it.id == chat.id }.title)

        ai.delete(chat.id)
        assertEquals(404, assertFailsWith<ApiException> { ai.detail(chat.id) }.status)
    }

    @Test
    fun refusalsArriveAsBlockedEvents() = runBlocking {
        // No AI in this plan: ask() hands the 402 to the screen as an event.
        useTestMain()
        // ask delivers events through a callback on Main, so an unlimited channel and a timeout
        // carry the first one back here.
        val got = Channel<AiStreamEvent>(Channel.UNLIMITED)
        AiChatApi(stub.login("member2")).ask(1, "안녕") { got.trySend(it) }
        assertEquals(AiStreamEvent.Blocked(quota = false), withTimeout(10_000) { got.receive() })

        // The daily quota runs out after a few questions.
        val ai = AiChatApi(stub.login("member1"))
        val chat = ai.create()
        var asked = 0
        var last: AiStreamEvent
        // Asks until an answer does not end in Done, capped at 10 questions so a quota that never
        // runs out fails instead of looping.
        do last = ai.events(chat.id, "질문 ${++asked}").last() while (last is AiStreamEvent.Done && asked < 10)
        assertEquals(AiStreamEvent.Blocked(quota = true), last)
    }
}

/*
 * Pins down the pure rules of the chat code with small fixed inputs instead of the full screen.
 * Room order is tested against a throwaway JDK HttpServer that answers one canned list. Unread
 * counts and attachment parsing are tested on hand-built ChatRoom and ChatMessage values. The
 * access call runs against a server from startStub for two accounts.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.mutableStateMapOf
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.selnonia.app.shared.ClientInfo
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.TtcApp
import org.selnonia.app.shared.chat.ChatApi
import org.selnonia.app.shared.chat.ChatMessage
import org.selnonia.app.shared.chat.ChatParticipant
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.shared.currentPlatform
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the messenger rests on: room order, unread counts, attachment parsing, the access call. */
class ChatRulesTest {

    @Test
    fun roomsComeByLastMessageIdThenRoomIdWhateverOrderTheServerSends() {
        // Port 0 takes any free port on the loopback address, so parallel runs do not collide.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every request under this path with the same list: rooms 1 and 3 have a last
        // message id, rooms 2 and 4 have none.
        server.createContext("/v1/chat/room") { ex ->
            val body = """{"status":200,"data":{"list":[{"id":1,"lastMessageId":5},{"id":2},{"id":3,"lastMessageId":9},{"id":4}]}}"""
                .toByteArray()
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The port is read back from the bound server; MemorySecureStore keeps the session in
            // memory only.
            val api = TtcApi("http://127.0.0.1:${server.address.port}", ClientInfo(TtcApp.MAIN, currentPlatform(), "1.0.1"), MemorySecureStore())
            // Rooms with a last message come first, 9 before 5, then rooms without one, higher id
            // first, giving 3, 1, 4, 2.
            assertEquals(listOf(3L, 1L, 4L, 2L), runBlocking { ChatApi(api).rooms() }.map { it.id })
        } finally {
            // Zero means stop at once without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun unreadCountLeavesOutTheSenderThoseWhoLeftAndThoseWhoReadIt() {
        val room = ChatRoom(
            id = 1,
            participants = listOf(
                ChatParticipant(accountId = 1), ChatParticipant(accountId = 2),
                ChatParticipant(accountId = 3), ChatParticipant(accountId = 4, leftAt = "2026-01-01T00:00:00"),
            ),
        )
        // Read marks per account id. Account 1 has none, but as the sender it is left out anyway.
        val lastRead = mutableStateMapOf(2L to 10L, 3L to 7L)
        val msg = ChatMessage(id = 8, roomId = 1, senderAccountId = 1)
        // Account 1 sent it, account 4 left and account 2 read up to 10; only account 3, at 7, is
        // below 8, so the count is 1.
        assertEquals(1, unreadCount(room, lastRead, msg))
        lastRead[3] = 8
        // A mark equal to the message id counts as read.
        assertEquals(0, unreadCount(room, lastRead, msg))
        // Nobody has a mark yet: everyone but the sender.
        assertEquals(2, unreadCount(room, mutableStateMapOf(), ChatMessage(id = 8, roomId = 1, senderAccountId = 2)))
    }

    @Test
    fun attachmentsParseFromTheFileJsonString() {
        // A JSON array kept as text, mixing numbers and strings for fileSize and leaving some keys
        // out.
        val files = ChatMessage(
            file = """[{"fileName":"a.PNG","fileType":"","fileSize":"12","fileUrl":"/f/a","downloadUrl":"null","processing":"true"},""" +
                """{"fileName":"clip","fileType":"MOV","fileSize":3},{"fileName":"doc.pdf","fileType":"pdf","downloadUrl":"/d/doc"}]""",
        ).attachments
        assertEquals(listOf("a.PNG", "clip", "doc.pdf"), files.map { it.fileName })
        // a.PNG counts as an image by its name's extension, in upper case, even with an empty
        // fileType; MOV marks clip as a video.
        assertEquals(listOf(true, false, false), files.map { it.isImage })
        assertEquals(listOf(false, true, false), files.map { it.isVideo })
        // "12" as a string and 3 as a number both parse, and a missing size gives 0.
        assertEquals(listOf(12L, 3L, 0L), files.map { it.fileSize })
        // The string "null" becomes a real null, like a missing key.
        assertEquals(listOf(null, null, "/d/doc"), files.map { it.downloadUrl })
        assertEquals(listOf(true, false, false), files.map { it.processing })
        // One element that is not an object, or text that is no array, gives no attachments at all.
        assertTrue(ChatMessage(file = """[{"fileName":"a.png"},3]""").attachments.isEmpty())
        // Text that is not JSON at all also gives an empty list and no exception.
        assertTrue(ChatMessage(file = "a.png").attachments.isEmpty())
    }

    @Test
    fun accessTellsWhatTheAccountMayDoInChat() {
        // A server of its own, stopped in finally even when an assertion fails.
        val stub = startStub()
        try {
            val member = runBlocking { stub.model().also { it.login("member1", PASSWORD) }.chat.access() }
            val newbie = runBlocking { stub.model().also { it.login("newbie", PASSWORD) }.chat.access() }
            assertTrue(member.enabled && member.direct && member.attachment)
            assertTrue(newbie.enabled)
            // newbie may use chat but neither attachments nor group rooms.
            assertFalse(newbie.attachment || newbie.group)
        } finally {
            stub.stop()
        }
    }
}

/*
 * Covers the decoding of realtime socket text frames. SocketEvent.parse turns a frame into an
 * event with a type. ChatEvent.from and InboxNotice.from read typed events from that, returning
 * null when a field they need is missing or malformed. InboxNotice also derives an in-app AppLink
 * from the notification's target site and path, and AppLink.fromUrl routes full URLs by subdomain.
 * Rejected inputs are checked in loops that use the input as the assertion message, so a failure
 * names the offending frame.
 */
package org.selnonia.app.shared.socket

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.selnonia.app.shared.chat.ChatEvent
import org.selnonia.app.shared.link.AppLink

class SocketEventTest {

    /**
     * The !! makes any frame that parse rejects fail the test immediately.
     */
    private fun event(text: String) = SocketEvent.parse(text)!!

    @Test
    fun parsesTextFrames() {
        assertEquals("chat.room", event("""{"type":"chat.room","roomId":5}""").type)
        // A missing or blank type is a plain message.
        assertEquals("message", event("""{"roomId":5}""").type)
        assertEquals("message", event("""{"type":" "}""").type)
        // Only a JSON object whose type is a string, or which has no type, yields an event;
        // non-JSON, arrays and object-valued types give null.
        assertNull(SocketEvent.parse("not json"))
        assertNull(SocketEvent.parse("""[{"type":"pong"}]"""))
        assertNull(SocketEvent.parse("""{"type":{"nested":1}}"""))
    }

    @Test
    fun readsChatEvents() {
        val msg = ChatEvent.from(event("""{"type":"chat.message","roomId":7,"message":{"id":90,"roomId":7,"senderAccountId":2,"content":"hi","file":"[]"}}"""))
        assertEquals(ChatEvent.Message::class, msg!!::class)
        assertEquals(90L, (msg as ChatEvent.Message).message.id)
        assertEquals("hi", msg.message.content)
        // A roomId given as a numeric string is accepted, and an edited message needs only its id.
        assertEquals(7L, (ChatEvent.from(event("""{"type":"chat.edited","roomId":"7","message":{"id":90}}""")) as ChatEvent.Edited).roomId)
        assertEquals(ChatEvent.Deleted(7, 90), ChatEvent.from(event("""{"type":"chat.deleted","roomId":7,"messageId":90}""")))
        assertEquals(ChatEvent.Read(7, 2, 90), ChatEvent.from(event("""{"type":"chat.read","roomId":7,"accountId":2,"messageId":90}""")))
        assertEquals(
            ChatEvent.Typing(7, 2, "Kim", staff = true),
            ChatEvent.from(event("""{"type":"chat.typing","roomId":7,"accountId":2,"displayName":"Kim","username":"kim","staff":true}""")),
        )
        // A null displayName falls back to username, and a non-boolean staff value reads as false.
        assertEquals(
            ChatEvent.Typing(7, 2, "kim", staff = false),
            ChatEvent.from(event("""{"type":"chat.typing","roomId":7,"accountId":2,"displayName":null,"username":"kim","staff":"no"}""")),
        )
        assertEquals(ChatEvent.RoomChanged(7), ChatEvent.from(event("""{"type":"chat.room","roomId":7}""")))
    }

    @Test
    fun dropsChatEventsWithMissingOrBadFields() {
        // Each frame lacks a needed id, carries one of the wrong type, or is not a chat type at
        // all.
        listOf(
            """{"type":"chat.room"}""",
            """{"type":"chat.room","roomId":"x"}""",
            """{"type":"chat.message","roomId":7}""",
            """{"type":"chat.message","roomId":7,"message":{"id":"x"}}""",
            """{"type":"chat.deleted","roomId":7}""",
            """{"type":"chat.read","roomId":7,"accountId":2}""",
            """{"type":"chat.typing","roomId":7,"accountId":{}}""",
            """{"type":"notification","roomId":7,"title":"t"}""",
        ).forEach { assertNull(ChatEvent.from(event(it)), it) }
    }

    @Test
    fun notificationsBecomeNoticesWithLinks() {
        // The notice holds only code, title, target and linkPath, and its link is derived from
        // those.
        val notice = InboxNotice.from(event("""{"type":"notification","code":"C1","title":"새 댓글","target":"total","linkPath":"/board/free/12"}"""))!!
        assertEquals(InboxNotice("C1", "새 댓글", "total", "/board/free/12"), notice)
        assertEquals(AppLink.Board("free", 12), notice.link)

        fun linkOf(target: String?, path: String): AppLink? =
            InboxNotice.from(event("""{"type":"notification","title":"t","target":${target?.let { "\"$it\"" }},"linkPath":"$path","appPush":true}"""))!!.link
        assertEquals(AppLink.ChatRoom(5), linkOf("message", "/message?room=5"))
        // Without a room query, the link is a ChatRoom with no id.
        assertEquals(AppLink.ChatRoom(null), linkOf(null, "/message"))
        assertEquals(AppLink.SnsPost(9), linkOf("SNS", "/sns/post/9/"))
        assertEquals(AppLink.Activity(false), linkOf("total", "/activity-today"))
        // The activity path chooses history over today, and a trailing slash on the SNS path is
        // accepted.
        assertEquals(AppLink.Activity(true), linkOf(null, "/activity-history"))
        assertEquals(AppLink.Mypage, linkOf("mypage", "/profile?tab=info"))
        assertEquals(AppLink.Board(null, null), linkOf(null, "/board"))
        // Unsupported: unknown site, a page on the wrong site, web-only pages, bad ids.
        listOf(
            "owner" to "/board", "sns" to "/board/free", "total" to "/board/report", "total" to "/board/free/x",
            "mypage" to "/profile?tab=billing", "sns" to "/sns/post/x", "total" to "/nowhere",
        ).forEach { (t, p) -> assertNull(linkOf(t, p), "$t $p") }
    }

    @Test
    fun dropsHiddenOrIncompleteNotifications() {
        // A notification is dropped for an unknown target, for appPush false, for a blank title,
        // or when the type is not notification.
        listOf(
            """{"type":"notification","title":"t","target":"Esoteric"}""",
            """{"type":"notification","title":"t","appPush":false}""",
            """{"type":"notification","title":"  "}""",
            """{"type":"permission","title":"t"}""",
        ).forEach { assertNull(InboxNotice.from(event(it)), it) }
    }

    @Test
    fun routesLinkUrlsBySubdomain() {
        // The sns and message subdomains choose their site and the bare domain is the main site;
        // the port is ignored and a missing scheme is accepted.
        assertEquals(AppLink.SnsPost(3), AppLink.fromUrl("https://sns.linkhub.example/sns/post/3"))
        assertEquals(AppLink.ChatRoom(8), AppLink.fromUrl("message.linkhub.example:443/message?room=8"))
        assertEquals(AppLink.Board("notice", null), AppLink.fromUrl("https://linkhub.example/board/notice"))
        // A path the URL's subdomain does not serve gives null, and so does a foreign host.
        assertNull(AppLink.fromUrl("https://message.linkhub.example/sns"))
        assertNull(AppLink.fromUrl("https://evil.example/board"))
    }
}

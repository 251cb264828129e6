// Stand-in for the app's backend: chat rooms and messages, the /ws socket and the stub-only event push.
package org.selnonia.app.stub

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/** 열린 소켓들. push 는 멈추지 않으므로 tx 안에서도 부른다. */
class Hub {
    class Conn(val accountId: Long, val sessionId: String) {
        val out = Channel<String>(Channel.UNLIMITED)
    }

    private val conns = ConcurrentHashMap.newKeySet<Conn>()

    fun add(conn: Conn) = conns.add(conn)
    fun remove(conn: Conn) = conns.remove(conn)
    fun online(accountId: Long) = conns.any { it.accountId == accountId }

    /** 이 계정의 소켓 모두에 보낸다. 보낸 소켓 수. */
    fun push(accountId: Long, event: JsonObject): Int {
        val text = event.toString()
        return conns.filter { it.accountId == accountId }.count { it.out.trySend(text).isSuccess }
    }

    fun closeSession(sessionId: String) = conns.filter { it.sessionId == sessionId }.forEach { it.out.close() }
    fun closeAccount(accountId: Long) = conns.filter { it.accountId == accountId }.forEach { it.out.close() }
    fun closeAll() = conns.forEach { it.out.close() }
}

@Serializable
class ParticipantReply(
    val accountId: Long, val username: String, val displayName: String, val staff: Boolean, val role: String,
    val lastReadMessageId: Long?, val leftAt: String?,
)

@Serializable
class RoomReply(
    val id: Long, val type: String, val title: String?, val participants: List<ParticipantReply>, val pinned: Boolean,
    val unreadCount: Long, val lastMessageId: Long?, val lastMessageAt: String?, val lastMessagePreview: String?,
)

@Serializable
class RoomListReply(val list: List<RoomReply>, val total: Long, val page: Int)

@Serializable
class ReplyPreview(
    val id: Long, val senderAccountId: Long?, val senderUsername: String?, val senderDisplayName: String?,
    val senderStaff: Boolean, val type: String, val preview: String, val deleted: Boolean,
)

@Serializable
class MessageReply(
    val id: Long, val roomId: Long, val senderAccountId: Long?, val senderUsername: String?,
    val senderDisplayName: String?, val senderStaff: Boolean, val type: String, val content: String?,
    val file: String?, val deleted: Boolean, val unreadCount: Int, val editable: Boolean, val replyTo: ReplyPreview?,
    val createdAt: String,
)

@Serializable
class MessagePageReply(val messages: List<MessageReply>, val nextCursor: Long?, val hasMore: Boolean)

@Serializable
class SendBody(val content: String? = null, val type: String = "TEXT", val file: String? = null, val replyToMessageId: Long? = null)

@Serializable
class ContactReply(val accountId: Long, val username: String, val displayName: String, val staff: Boolean)

@Serializable
class DirectBody(val targetAccountId: Long)

@Serializable
class ChatBlockReply(val accountId: Long, val username: String?, val displayName: String?, val blockedAt: String)

@Serializable
class PushedReply(val delivered: Int)

fun Message.preview(): String = when {
    deleted -> "삭제된 메시지"
    type == "IMAGE" -> content?.takeIf { it.isNotBlank() } ?: "사진·영상"
    type == "FILE" -> content?.takeIf { it.isNotBlank() } ?: "파일"
    else -> content.orEmpty()
}

fun State.activeMembers(room: Room) = room.members.filter { it.leftAt == null }

fun State.myRoom(a: Account, roomId: Long): Room =
    rooms.find { r -> r.id == roomId && r.members.any { it.accountId == a.id && it.leftAt == null } }
        ?: notFound("대화방을 찾을 수 없어요.")

fun State.messageReply(viewer: Long, m: Message): MessageReply {
    val room = rooms.find { it.id == m.roomId }
    val sender = m.senderId?.let { account(it) }
    val reply = m.replyToId?.let { id -> messages.find { it.id == id } }?.let { r ->
        val rs = r.senderId?.let { account(it) }
        ReplyPreview(r.id, r.senderId, rs?.username, rs?.let { chatName(it) }, rs?.staff ?: false, r.type, r.preview(), r.deleted)
    }
    val unread = room?.let { activeMembers(it) }.orEmpty()
        .count { it.accountId != m.senderId && (it.lastReadMessageId ?: 0) < m.id }
    return MessageReply(
        m.id, m.roomId, m.senderId, sender?.username, sender?.let { chatName(it) }, sender?.staff ?: false,
        if (m.senderId == null) "SYSTEM" else m.type, if (m.deleted) null else m.content, if (m.deleted) null else m.file,
        m.deleted, unread, m.senderId == viewer && !m.deleted, reply, m.createdAt,
    )
}

fun State.roomReply(viewer: Long, room: Room): RoomReply {
    val mine = room.members.find { it.accountId == viewer }
    val list = messages.filter { it.roomId == room.id }
    val last = list.maxByOrNull { it.id }
    val unread = list.count { !it.deleted && it.senderId != viewer && it.id > (mine?.lastReadMessageId ?: 0) }
    return RoomReply(
        room.id, room.type, room.title,
        room.members.mapNotNull { m ->
            account(m.accountId)?.let { ParticipantReply(it.id, it.username, chatName(it), it.staff, m.role, m.lastReadMessageId, m.leftAt) }
        },
        mine?.pinned ?: false, unread.toLong(), last?.id, last?.createdAt, last?.preview(),
    )
}

/** 방의 지금 참여자 모두에게 이벤트 하나. */
fun Stub.toRoom(room: Room, event: (Long) -> JsonObject) =
    state.activeMembers(room).forEach { hub.push(it.accountId, event(it.accountId)) }

fun Stub.messageEvent(room: Room, m: Message) = toRoom(room) { viewer ->
    buildJsonObject {
        put("type", "chat.message"); put("roomId", room.id)
        put("message", StubJson.encodeToJsonElement(MessageReply.serializer(), state.messageReply(viewer, m)))
    }
}

fun Stub.roomEvent(room: Room, extra: List<Long> = emptyList()) {
    (state.activeMembers(room).map { it.accountId } + extra).distinct().forEach {
        hub.push(it, buildJsonObject { put("type", "chat.room"); put("roomId", room.id) })
    }
}

fun Route.chatRoutes(s: Stub) {
    get("/v1/chat/access") {
        val a = s.me(call)
        call.ok(a.chat.copy(staff = a.staff))
    }

    get("/v1/chat/room") {
        val a = s.me(call)
        val page = call.intQuery("page", 0).coerceAtLeast(0)
        val size = call.intQuery("size", 50)
        val reply = s.tx {
            val mine = rooms.filter { r -> r.members.any { it.accountId == a.id && it.leftAt == null } }
                .map { roomReply(a.id, it) }
                .sortedWith(compareByDescending<RoomReply> { it.lastMessageId ?: -1L }.thenByDescending { it.id })
            RoomListReply(mine.page(page * size, size), mine.size.toLong(), page)
        }
        call.ok(reply)
    }

    get("/v1/chat/room/{roomId}") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        call.ok(s.tx { roomReply(a.id, myRoom(a, id)) })
    }

    get("/v1/chat/room/{roomId}/message") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        val cursor = call.query("cursor")?.toLongOrNull()
        val size = call.intQuery("size", 50).coerceIn(1, 200)
        val reply = s.tx {
            val room = myRoom(a, id)
            // 새것부터. cursor 가 있으면 그보다 오래된 것만.
            val older = messages.filter { it.roomId == room.id && (cursor == null || it.id < cursor) }.sortedByDescending { it.id }
            val chunk = older.take(size)
            val more = older.size > size
            MessagePageReply(chunk.map { messageReply(a.id, it) }, if (more) chunk.last().id else null, more)
        }
        call.ok(reply)
    }

    post("/v1/chat/room/{roomId}/message") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        val body = call.body<SendBody>()
        val reply = s.tx {
            val room = myRoom(a, id)
            if (!a.chat.enabled) forbidden("채팅을 쓸 수 없는 계정이에요.")
            val others = activeMembers(room).filter { it.accountId != a.id }
            if (room.type == "DIRECT" && others.any { blocked(chatBlocks, it.accountId, a.id) || blocked(chatBlocks, a.id, it.accountId) }) {
                forbidden("메시지를 보낼 수 없는 상대예요.")
            }
            val content = body.content?.trim()?.takeIf { it.isNotEmpty() }
            val file = when (body.type) {
                "TEXT" -> { if (content == null) badRequest("메시지를 입력해 주세요."); null }
                "IMAGE", "FILE" -> attachments(a, body.file ?: badRequest("보낼 파일이 없어요."))
                else -> badRequest("보낼 수 없는 메시지 종류예요.")
            }
            if (content != null && content.length > 2000) badRequest("메시지는 2000자까지 보낼 수 있어요.")
            body.replyToMessageId?.let { r -> messages.find { it.id == r && it.roomId == room.id } ?: notFound("답장할 메시지를 찾을 수 없어요.") }
            val m = Message(nextId(), room.id, a.id, body.type, content, file, body.replyToMessageId, nowIso())
            messages += m
            room.members.find { it.accountId == a.id }!!.lastReadMessageId = m.id
            s.messageEvent(room, m)
            others.forEach { other ->
                val receiver = account(other.accountId) ?: return@forEach
                val link = "/message?room=${room.id}"
                if (presence[receiver.id]?.let { it.visible && it.view == link } == true) return@forEach
                s.hub.push(receiver.id, buildJsonObject {
                    put("type", "notification")
                    put("code", "CHAT_MESSAGE")
                    put("title", "${chatName(a)}: ${m.preview().take(40)}")
                    put("target", "message")
                    put("linkPath", link)
                    put("appPush", appPush(receiver, "CHAT_MESSAGE"))
                    put("createdAt", m.createdAt)
                })
            }
            messageReply(a.id, m)
        }
        call.ok(reply)
    }

    post("/v1/chat/room/{roomId}/read") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        val messageId = call.query("messageId")?.toLongOrNull() ?: badRequest("읽은 메시지 번호가 없어요.")
        s.tx {
            val room = myRoom(a, id)
            messages.find { it.id == messageId && it.roomId == room.id } ?: notFound("메시지를 찾을 수 없어요.")
            val me = room.members.first { it.accountId == a.id }
            if ((me.lastReadMessageId ?: 0) < messageId) {
                me.lastReadMessageId = messageId
                s.toRoom(room) {
                    buildJsonObject { put("type", "chat.read"); put("roomId", room.id); put("accountId", a.id); put("messageId", messageId) }
                }
            }
        }
        call.done()
    }

    post("/v1/chat/room/{roomId}/typing") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        s.tx {
            val room = myRoom(a, id)
            activeMembers(room).filter { it.accountId != a.id }.forEach {
                s.hub.push(it.accountId, buildJsonObject {
                    put("type", "chat.typing"); put("roomId", room.id); put("accountId", a.id)
                    put("displayName", chatName(a)); put("username", a.username); put("staff", a.staff.toString())
                })
            }
        }
        call.done()
    }

    post("/v1/chat/room/{roomId}/leave") {
        val a = s.me(call)
        val id = call.longParam("roomId")
        s.tx {
            val room = myRoom(a, id)
            room.members.first { it.accountId == a.id }.leftAt = nowIso()
            val m = Message(nextId(), room.id, null, "SYSTEM", "${chatName(a)}님이 나갔어요.", null, null, nowIso())
            messages += m
            s.messageEvent(room, m)
            s.roomEvent(room, listOf(a.id))
        }
        call.done()
    }

    get("/v1/chat/contact") {
        val a = s.me(call)
        val q = call.query("q")?.trim()?.lowercase().orEmpty()
        val reply = s.tx {
            if (q.length < 2) emptyList()
            else accounts.filter { c ->
                c.id != a.id && !c.deactivated && c.chat.enabled && !blocked(chatBlocks, a.id, c.id) &&
                    listOfNotNull(c.username, c.displayName, chatName(c), snsProfile(c.id)?.handle).any { it.lowercase().contains(q) }
            }.map { ContactReply(it.id, it.username, chatName(it), it.staff) }
        }
        call.ok(reply)
    }

    post("/v1/chat/room/direct") {
        val a = s.me(call)
        val body = call.body<DirectBody>()
        val reply = s.tx {
            val target = account(body.targetAccountId)?.takeIf { !it.deactivated } ?: notFound("상대를 찾을 수 없어요.")
            if (target.id == a.id) badRequest("나와는 대화할 수 없어요.")
            if (!a.chat.direct || !target.chat.enabled) forbidden("이 상대와는 대화를 시작할 수 없어요.")
            if (blocked(chatBlocks, target.id, a.id)) forbidden("이 상대와는 대화를 시작할 수 없어요.")
            val ids = setOf(a.id, target.id)
            var room = rooms.find { r -> r.type == "DIRECT" && r.members.map { it.accountId }.toSet() == ids }
            if (room == null) {
                room = Room(nextId(), "DIRECT", null, mutableListOf(Member(a.id), Member(target.id)))
                rooms += room
                s.roomEvent(room)
            } else if (room.members.any { it.accountId == a.id && it.leftAt != null }) {
                room.members.first { it.accountId == a.id }.leftAt = null
                s.roomEvent(room)
            }
            roomReply(a.id, room)
        }
        call.ok(reply)
    }

    post("/v1/chat/report") {
        val a = s.me(call)
        val body = call.body<ReportBody>()
        s.tx {
            val message = if (body.targetType == "MESSAGE") {
                messages.find { it.id == body.targetId }?.takeIf { m -> rooms.any { it.id == m.roomId && it.members.any { x -> x.accountId == a.id } } }
                    ?: notFound("메시지를 찾을 수 없어요.")
            } else {
                account(body.targetId) ?: notFound("계정을 찾을 수 없어요.")
                null
            }
            report(a, "chat", body)
            // 불법촬영물 신고는 검토 전에 바로 가린다.
            if (message != null && body.reason == "ILLEGAL_FILMING" && !message.deleted) {
                message.deleted = true
                rooms.find { it.id == message.roomId }?.let { room ->
                    s.toRoom(room) { buildJsonObject { put("type", "chat.deleted"); put("roomId", room.id); put("messageId", message.id) } }
                }
            }
        }
        call.done()
    }

    post("/v1/chat/block/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { relate(chatBlocks, a.id, id, "나를 차단할 수는 없어요.", "계정을 찾을 수 없어요.") }
        call.done()
    }

    delete("/v1/chat/block/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { unrelate(chatBlocks, a.id, id) }
        call.done()
    }

    get("/v1/chat/blocks") {
        val a = s.me(call)
        val reply = s.tx {
            chatBlocks.filter { it.ownerId == a.id }.mapNotNull { b ->
                account(b.targetId)?.let { ChatBlockReply(it.id, it.username, chatName(it), b.at) }
            }
        }
        call.ok(reply)
    }

    webSocket("/ws") {
        val token = call.request.queryParameters["accessToken"].orEmpty()
        val (account, sessionId) = s.tx { s.accountOf(token).id to s.tokens.read(token)!!.sessionId }
        val conn = Hub.Conn(account, sessionId)
        s.hub.add(conn)
        val writer = launch {
            for (text in conn.out) send(Frame.Text(text))
            close(CloseReason(CloseReason.Codes.NORMAL, "signed out"))
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val obj = runCatching { StubJson.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                when (obj["type"]?.jsonPrimitive?.contentOrNull) {
                    "ping" -> conn.out.trySend("""{"type":"pong"}""")
                    "presence" -> s.tx {
                        val visible = obj["visible"]?.jsonPrimitive?.booleanOrNull ?: true
                        presence[account] = Presence(visible, obj["view"]?.jsonPrimitive?.contentOrNull, nowIso())
                    }
                }
            }
        } finally {
            s.hub.remove(conn)
            conn.out.close()
            writer.cancel()
            s.tx { if (!s.hub.online(account)) presence[account]?.online = false }
        }
    }

    // 스텁 전용: 본문 JSON 을 그대로 그 계정의 소켓에 보낸다(permission, notification 등을 시험할 때).
    post("/stub/events/{accountId}") {
        val id = call.longParam("accountId")
        val event = runCatching { StubJson.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?: badRequest("JSON 객체를 보내 주세요.")
        call.ok(PushedReply(s.hub.push(id, event)))
    }
}

/** 클라이언트가 보낸 첨부 배열(문자열)을, 올린 파일을 확인해 주소를 붙인 배열(문자열)로. */
fun State.attachments(a: Account, raw: String): String {
    if (!a.chat.attachment) forbidden("파일을 보낼 수 없는 계정이에요.")
    val items = runCatching { StubJson.parseToJsonElement(raw).jsonArray }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: badRequest("보낼 파일이 없어요.")
    return buildJsonArray {
        items.forEach { el ->
            val o = el.jsonObject
            val path = o["filePath"]?.jsonPrimitive?.contentOrNull ?: badRequest("파일 경로가 없어요.")
            val up = uploads[path]?.takeIf { it.ownerId == a.id } ?: badRequest("올린 파일을 찾을 수 없어요.")
            add(buildJsonObject {
                put("fileName", o["fileName"]?.jsonPrimitive?.contentOrNull ?: up.fileName)
                put("filePath", up.path)
                put("fileType", o["fileType"]?.jsonPrimitive?.contentOrNull ?: up.path.substringAfterLast('.'))
                put("fileSize", o["fileSize"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 } ?: up.bytes.size.toLong())
                put("fileUrl", "/files/${up.path}")
                put("downloadUrl", "/files/${up.path}?download=1")
                put("processing", false)
            })
        }
    }.toString()
}

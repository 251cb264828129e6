// Stand-in for the app's backend: AI chats. No language model here: the answer is composed from the question's text.
package org.selnonia.app.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
class AiChatReply(val id: Long, val title: String?, val updatedAt: String)

@Serializable
class AiChatListReply(val list: List<AiChatReply>, val total: Long, val page: Int, val available: Boolean)

@Serializable
class AiChatDetailReply(val id: Long, val title: String?, val messages: List<AiMessageRow>)

fun aiAllowed(a: Account) {
    if (!a.staff && "ai.chat" !in a.features) fail(HttpStatusCode.PaymentRequired, "지금 플랜에서는 AI 대화를 쓸 수 없어요.")
}

fun State.myChat(a: Account, id: Long): AiChatRow =
    aiChats.find { it.id == id && it.accountId == a.id } ?: notFound("대화를 찾을 수 없어요.")

/** 오늘 보낸 질문 수(모든 대화). */
fun State.questionsToday(a: Account): Int {
    val day = today().toString()
    return aiChats.filter { it.accountId == a.id }.sumOf { c -> c.messages.count { it.role == "user" && it.createdAt.startsWith(day) } }
}

/** 질문 글에서 답을 짓는다. */
fun compose(question: String, nth: Int, left: Int?): String {
    val words = question.split(Regex("\\s+")).filter { it.isNotBlank() }
    val longest = words.maxByOrNull { it.length }.orEmpty()
    val quoted = if (question.length > 60) question.take(60) + "…" else question
    return buildString {
        append("「").append(quoted).append("」에 대해 물어보셨네요.\n\n")
        append("이 답은 연습용 서버가 질문 글만 보고 지은 것이라 실제 AI의 답은 아니에요. ")
        append("질문은 ${question.length}자, 낱말 ${words.size}개로 되어 있고, 가장 긴 낱말은 '$longest'예요.")
        if (question.trimEnd().endsWith("?")) append(" 물음표로 끝나니 답을 바라는 질문이네요.")
        append("\n\n이 대화에서 ${nth}번째 질문이에요.")
        if (left != null) append(" 오늘 남은 질문은 ${left}번이에요.")
    }
}

private fun sse(event: String, data: String) = "event: $event\ndata: $data\n\n"

fun Route.aiRoutes(s: Stub) {
    get("/v1/ai/chat") {
        val a = s.me(call)
        aiAllowed(a)
        val archived = call.query("archived") == "true"
        val page = call.intQuery("page", 0).coerceAtLeast(0)
        val size = call.intQuery("size", 50)
        val reply = s.tx {
            val list = aiChats.filter { it.accountId == a.id && it.archived == archived }.sortedByDescending { it.updatedAt }
            AiChatListReply(
                list.page(page * size, size).map { AiChatReply(it.id, it.title, it.updatedAt) },
                list.size.toLong(), page, a.staff || a.ai.available,
            )
        }
        call.ok(reply)
    }

    get("/v1/ai/chat/{chatId}") {
        val a = s.me(call)
        val id = call.longParam("chatId")
        val reply = s.tx { myChat(a, id).let { AiChatDetailReply(it.id, it.title, it.messages.toList()) } }
        call.ok(reply)
    }

    post("/v1/ai/chat") {
        val a = s.me(call)
        aiAllowed(a)
        val title = runCatching { (StubJson.parseToJsonElement(call.receiveText()) as JsonObject)["title"]?.jsonPrimitive?.contentOrNull }
            .getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        val reply = s.tx {
            val at = nowIso()
            val chat = AiChatRow(nextId(), a.id, title, createdAt = at, updatedAt = at)
            aiChats += chat
            AiChatReply(chat.id, chat.title, chat.updatedAt)
        }
        call.ok(reply)
    }

    delete("/v1/ai/chat/{chatId}") {
        val a = s.me(call)
        val id = call.longParam("chatId")
        s.tx { aiChats.remove(myChat(a, id)) }
        call.done()
    }

    post("/v1/ai/chat/{chatId}/message/stream") {
        val a = s.me(call)
        val id = call.longParam("chatId")
        aiAllowed(a)
        if (!a.staff && !a.ai.available) fail(HttpStatusCode.PaymentRequired, "지금은 AI 대화를 쓸 수 없어요.")
        // 본문 필드 이름은 message (content, question 도 받는다).
        val body = runCatching { StubJson.parseToJsonElement(call.receiveText()) as JsonObject }.getOrNull()
        val question = listOf("message", "content", "question").firstNotNullOfOrNull { body?.get(it)?.jsonPrimitive?.contentOrNull }
            ?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest("질문을 입력해 주세요.")
        // 한도를 넘었으면 null: limit 이벤트만 보낸다.
        val turn = s.tx {
            val chat = myChat(a, id)
            val used = questionsToday(a)
            if (!a.staff && used >= a.ai.dailyQuota) return@tx null
            val at = nowIso()
            val asked = AiMessageRow(nextId(), "user", question, at)
            chat.messages += asked
            val nth = chat.messages.count { it.role == "user" }
            val answer = AiMessageRow(nextId(), "assistant", compose(question, nth, if (a.staff) null else a.ai.dailyQuota - used - 1), at)
            chat.messages += answer
            if (chat.title == null) chat.title = question.lineSequence().first().let { if (it.length > 30) it.take(30) + "…" else it }
            chat.updatedAt = at
            Triple(asked.id, answer, chat.title)
        }
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondBytesWriter(ContentType.Text.EventStream) {
            if (turn == null) {
                writeStringUtf8(sse("limit", """{"kind":"quota"}"""))
                flush()
                return@respondBytesWriter
            }
            val (questionId, answer, title) = turn
            writeStringUtf8(sse("question", """{"id":$questionId}"""))
            flush()
            answer.content.chunked(12).forEach { piece ->
                delay(30)
                writeStringUtf8(sse("delta", buildJsonObject { put("t", piece) }.toString()))
                flush()
            }
            writeStringUtf8(sse("done", buildJsonObject { put("id", answer.id); put("chatTitle", title) }.toString()))
            flush()
        }
    }
}

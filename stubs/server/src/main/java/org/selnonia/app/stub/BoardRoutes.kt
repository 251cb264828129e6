// Stand-in for the app's backend: board categories, posts, comments, likes, scraps, reports and blocks.
package org.selnonia.app.stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class CategoryListReply(val total: Long, val list: List<Category>)

@Serializable
class RestrictionReply(val reason: String?, val endsAt: String?, val active: Boolean)

@Serializable
class PermissionReply(
    val create: Boolean, val read: Boolean, val update: Boolean, val delete: Boolean, val manage: Boolean,
    val restriction: RestrictionReply?,
)

@Serializable
class BoardSummaryReply(
    val id: Long, val categoryKey: String, val categoryName: String, val subject: String, val summary: String,
    val pinned: Boolean, val hidden: Boolean, val viewCount: Long, val commentCount: Long, val likeCount: Long,
    val accountUsername: String?, val createdAt: String,
)

@Serializable
class BoardPageReply(val total: Long, val list: List<BoardSummaryReply>)

@Serializable
class CategoryRef(val key: String, val name: String)

@Serializable
class AccountRefReply(val id: Long, val username: String?)

@Serializable
class AttributeReply(val key: String, val value: String)

@Serializable
class BoardDetailReply(
    val id: Long, val category: CategoryRef, val attributes: List<AttributeReply>, val files: List<BoardFile>,
    val account: AccountRefReply, val pinned: Boolean, val viewCount: Long, val createdAt: String,
    val updatedAt: String?, val likeCount: Long, val liked: Boolean, val scrapped: Boolean,
    val authorBlocked: Boolean,
)

@Serializable
class CommentReply(
    val id: Long, val content: String, val uploads: List<BoardFile>, val account: AccountRefReply,
    val createdAt: String, val parentId: Long?, val replies: List<CommentReply>, val deleted: Boolean,
    val hidden: Boolean, val blocked: Boolean,
)

@Serializable
class CommentPageReply(val total: Long, val rootTotal: Long, val list: List<CommentReply>)

@Serializable
class CommentBody(
    val category: String, val boardId: Long, val content: String, val uploads: List<BoardFile> = emptyList(),
    val parentId: Long? = null,
)

@Serializable
class LikeReply(val liked: Boolean, val likeCount: Long)

@Serializable
class ScrapReply(val scrapped: Boolean)

@Serializable
class ReportBody(val targetType: String, val targetId: Long, val reason: String, val detail: String? = null)

@Serializable
class BoardBlockReply(val accountId: Long, val username: String?, val createdAt: String)

@Serializable
class BoardBlockBody(val accountId: Long)

val REPORT_TARGETS = setOf("POST", "COMMENT", "ACCOUNT", "MESSAGE")
val REPORT_REASONS = setOf("SPAM", "ABUSE", "ILLEGAL_FILMING", "PRIVACY", "OTHER")
const val COMMENT_MAX = 900

fun canRead(a: Account, c: Category): Boolean =
    a.staff || (c.public && (c.onlyRole != true || c.targetRoles.any { it in a.roles }))

fun canWrite(a: Account, c: Category): Boolean =
    canRead(a, c) && a.boardRestriction?.active != true &&
        (a.staff || c.writeRoles.isEmpty() || c.writeRoles.any { it in a.roles })

fun State.readableCategory(a: Account, key: String?): Category {
    val c = categories.find { it.key == key } ?: notFound("게시판을 찾을 수 없어요.")
    if (!canRead(a, c)) forbidden("이 게시판을 볼 수 있는 권한이 없어요.")
    return c
}

fun State.readablePost(a: Account, id: Long): Pair<Category, Post> {
    val p = posts.find { it.id == id }?.takeIf { !it.hidden || a.staff } ?: notFound("게시글을 찾을 수 없어요.")
    return readableCategory(a, p.category) to p
}

/** 문서에서 글자만 모은다(요약과 검색용). */
fun plainText(e: JsonElement): String = when (e) {
    is JsonPrimitive -> if (e.isString) e.content else ""
    is JsonArray -> e.joinToString(" ") { plainText(it) }.replace(Regex("\\s+"), " ").trim()
    is JsonObject -> (e["text"] as? JsonPrimitive)?.content ?: e["content"]?.let { plainText(it) }.orEmpty()
}

fun contentString(e: JsonElement): String = if (e is JsonPrimitive) e.content else e.toString()

fun State.boardName(id: Long): String? = account(id)?.displayName

fun State.liveComments(postId: Long) = comments.filter { it.postId == postId && !it.deleted }

fun State.commentReply(viewer: Account, c: Comment, all: List<Comment>): CommentReply = CommentReply(
    id = c.id,
    content = if (c.deleted || c.hidden) "" else c.content,
    uploads = emptyList(),
    account = AccountRefReply(c.authorId, boardName(c.authorId)),
    createdAt = c.createdAt,
    parentId = c.parentId,
    replies = all.filter { it.parentId == c.id && !it.deleted }.sortedBy { it.id }.map { commentReply(viewer, it, all) },
    deleted = c.deleted,
    hidden = c.hidden,
    blocked = blocked(boardBlocks, viewer.id, c.authorId),
)

/** 신고 한 건을 남긴다. 같은 대상을 두 번 신고하면 409. */
fun State.report(a: Account, scope: String, body: ReportBody) {
    if (body.targetType !in REPORT_TARGETS) badRequest("신고 대상이 올바르지 않아요.")
    if (body.reason !in REPORT_REASONS) badRequest("신고 사유를 골라 주세요.")
    val detail = body.detail?.trim()?.takeIf { it.isNotEmpty() }
    if (detail != null && detail.length > 500) badRequest("신고 내용은 500자까지 쓸 수 있어요.")
    if (reports.any { it.reporterId == a.id && it.scope == scope && it.targetType == body.targetType && it.targetId == body.targetId }) {
        fail(HttpStatusCode.Conflict, "이미 신고한 대상이에요.")
    }
    reports += Report(a.id, scope, body.targetType, body.targetId, body.reason, detail, nowIso())
}

fun Route.boardRoutes(s: Stub) {
    get("/v1/category/getCategoryList") {
        s.me(call)
        call.ok(s.tx { CategoryListReply(categories.size.toLong(), categories.sortedBy { it.orderSeq }) })
    }

    get("/v1/board/getPermission") {
        val a = s.me(call)
        val key = call.query("category")
        val reply = s.tx {
            val c = categories.find { it.key == key } ?: notFound("게시판을 찾을 수 없어요.")
            PermissionReply(canWrite(a, c), canRead(a, c), a.staff, a.staff, a.staff, a.boardRestriction)
        }
        call.ok(reply)
    }

    get("/v1/board/getBoardList") {
        val a = s.me(call)
        val key = call.query("category")
        val page = call.intQuery("page", 1).coerceAtLeast(1)
        val size = call.intQuery("size", 20)
        val keyword = call.query("keyword")?.trim()?.lowercase()
        val sort = call.query("sort")
        val reply = s.tx {
            val c = readableCategory(a, key)
            val found = posts.filter { it.category == c.key && (!it.hidden || a.staff) }.filter {
                keyword == null || it.subject.lowercase().contains(keyword) || plainText(it.content).lowercase().contains(keyword)
            }
            val order = when (sort) {
                "view" -> compareByDescending<Post> { it.viewCount }
                "like" -> compareByDescending { it.likes.size }
                "comment" -> compareByDescending { liveComments(it.id).size }
                else -> compareByDescending { it.createdAt }
            }
            val sorted = found.sortedWith(compareByDescending<Post> { it.pinned }.then(order).thenByDescending { it.id })
            BoardPageReply(found.size.toLong(), sorted.page((page - 1) * size, size).map { p ->
                BoardSummaryReply(
                    p.id, c.key, c.name, p.subject, plainText(p.content).take(80), p.pinned, p.hidden, p.viewCount,
                    liveComments(p.id).size.toLong(), p.likes.size.toLong(), boardName(p.authorId), p.createdAt,
                )
            })
        }
        call.ok(reply)
    }

    get("/v1/board/getBoard") {
        val a = s.me(call)
        val id = call.query("id")?.toLongOrNull() ?: badRequest("게시글 번호가 없어요.")
        val countView = call.query("countView") == "true"
        val reply = s.tx {
            val (c, p) = readablePost(a, id)
            if (call.query("category").let { it != null && it != c.key }) notFound("게시글을 찾을 수 없어요.")
            if (countView) p.viewCount++
            BoardDetailReply(
                id = p.id,
                category = CategoryRef(c.key, c.name),
                attributes = listOf(AttributeReply("subject", p.subject), AttributeReply("content", contentString(p.content))),
                files = p.files,
                account = AccountRefReply(p.authorId, boardName(p.authorId)),
                pinned = p.pinned,
                viewCount = p.viewCount,
                createdAt = p.createdAt,
                updatedAt = null,
                likeCount = p.likes.size.toLong(),
                liked = a.id in p.likes,
                scrapped = a.id in p.scraps,
                authorBlocked = blocked(boardBlocks, a.id, p.authorId),
            )
        }
        call.ok(reply)
    }

    get("/v1/comment/getCommentList") {
        val a = s.me(call)
        val boardId = call.query("boardId")?.toLongOrNull() ?: badRequest("게시글 번호가 없어요.")
        val page = call.intQuery("page", 1).coerceAtLeast(1)
        val size = call.intQuery("size", 20)
        val reply = s.tx {
            readablePost(a, boardId)
            val all = comments.filter { it.postId == boardId }
            // 지워진 댓글은 답글이 달려 있을 때만 자리를 남긴다.
            val roots = all.filter { it.parentId == null && (!it.deleted || all.any { r -> r.parentId == it.id && !r.deleted }) }
                .sortedBy { it.id }
            CommentPageReply(
                total = all.count { !it.deleted }.toLong(),
                rootTotal = roots.size.toLong(),
                list = roots.page((page - 1) * size, size).map { commentReply(a, it, all) },
            )
        }
        call.ok(reply)
    }

    post("/v1/comment") {
        val a = s.me(call)
        val body = call.body<CommentBody>()
        s.tx {
            val (c, p) = readablePost(a, body.boardId)
            if (c.key != body.category) notFound("게시글을 찾을 수 없어요.")
            a.boardRestriction?.takeIf { it.active }?.let { forbidden(it.reason ?: "이용 제한 중이에요.") }
            if (!canWrite(a, c)) forbidden("이 게시판에는 댓글을 쓸 수 없어요.")
            val content = body.content.trim().takeIf { it.isNotEmpty() } ?: badRequest("댓글 내용을 입력해 주세요.")
            if (content.length > COMMENT_MAX) badRequest("댓글은 ${COMMENT_MAX}자까지 쓸 수 있어요.")
            if (body.parentId != null) {
                val parent = comments.find { it.id == body.parentId && it.postId == p.id } ?: notFound("댓글을 찾을 수 없어요.")
                if (parent.parentId != null) badRequest("답글에는 답글을 달 수 없어요.")
            }
            comments += Comment(nextId(), p.id, a.id, content, body.parentId, nowIso())
            // 글쓴이에게 알림(내 글에 내가 단 댓글은 빼고).
            val author = account(p.authorId)
            if (author != null && author.id != a.id) {
                s.hub.push(author.id, buildJsonObject {
                    put("type", "notification")
                    put("code", "BOARD_COMMENT")
                    put("title", "내 글에 새 댓글이 달렸어요: ${p.subject}")
                    put("body", "${a.displayName}: ${content.take(60)}")
                    put("target", "total")
                    put("linkPath", "/board/${c.key}/${p.id}")
                    put("appPush", appPush(author, "BOARD_COMMENT"))
                    put("createdAt", nowIso())
                })
            }
        }
        call.done()
    }

    delete("/v1/comment/{id}") {
        val a = s.me(call)
        val id = call.longParam("id")
        s.tx {
            val comment = comments.find { it.id == id && !it.deleted } ?: notFound("댓글을 찾을 수 없어요.")
            if (comment.authorId != a.id && !a.staff) forbidden("내가 쓴 댓글만 지울 수 있어요.")
            comment.deleted = true
        }
        call.done()
    }

    post("/v1/board/{boardId}/like") {
        val a = s.me(call)
        val id = call.longParam("boardId")
        val reply = s.tx {
            val (_, p) = readablePost(a, id)
            val liked = if (a.id in p.likes) { p.likes.remove(a.id); false } else { p.likes.add(a.id); true }
            LikeReply(liked, p.likes.size.toLong())
        }
        call.ok(reply)
    }

    post("/v1/board/{boardId}/scrap") {
        val a = s.me(call)
        val id = call.longParam("boardId")
        val reply = s.tx {
            val (_, p) = readablePost(a, id)
            ScrapReply(if (a.id in p.scraps) { p.scraps.remove(a.id); false } else { p.scraps.add(a.id); true })
        }
        call.ok(reply)
    }

    post("/v1/board-report") {
        val a = s.me(call)
        val body = call.body<ReportBody>()
        s.tx {
            when (body.targetType) {
                "POST" -> readablePost(a, body.targetId)
                "COMMENT" -> comments.find { it.id == body.targetId } ?: notFound("댓글을 찾을 수 없어요.")
                else -> account(body.targetId) ?: notFound("계정을 찾을 수 없어요.")
            }
            report(a, "board", body)
        }
        call.done()
    }

    get("/v1/board-block") {
        val a = s.me(call)
        val reply = s.tx {
            boardBlocks.filter { it.ownerId == a.id }.map { BoardBlockReply(it.targetId, boardName(it.targetId), it.at) }
        }
        call.ok(reply)
    }

    post("/v1/board-block") {
        val a = s.me(call)
        val body = call.body<BoardBlockBody>()
        s.tx { relate(boardBlocks, a.id, body.accountId, "나를 차단할 수는 없어요.", "계정을 찾을 수 없어요.") }
        call.done()
    }

    delete("/v1/board-block/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { unrelate(boardBlocks, a.id, id) }
        call.done()
    }
}

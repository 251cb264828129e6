// Stand-in for the app's backend: SNS profiles, timelines, posts, media, likes, reports, blocks and mutes.
package org.selnonia.app.stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable

@Serializable
class SnsProfileReply(
    val accountId: Long, val handle: String?, val displayName: String?, val bio: String?, val location: String?,
    val website: String?, val avatarUrl: String?, val headerUrl: String?, val privateAccount: Boolean,
    val postsCount: Long, val followersCount: Long, val followingCount: Long, val staff: Boolean, val me: Boolean,
    val following: String?, val followsYou: Boolean, val blocking: Boolean, val muting: Boolean, val locked: Boolean,
    val suspended: Boolean,
)

@Serializable
class SnsProfileBody(val handle: String? = null, val displayName: String? = null, val bio: String? = null)

@Serializable
class SnsAuthorReply(
    val accountId: Long, val handle: String?, val displayName: String?, val avatarUrl: String?,
    val privateAccount: Boolean, val staff: Boolean,
)

@Serializable
class SnsMediaReply(val id: Long, val url: String, val width: Int?, val height: Int?)

@Serializable
class SnsLinkReply(val url: String, val title: String)

@Serializable
class SnsPostReply(
    val id: Long, val type: String, val author: SnsAuthorReply?, val content: String?, val media: List<SnsMediaReply>,
    val replyToPostId: Long?, val replyToHandle: String?, val rootPostId: Long?, val quoted: SnsPostReply?,
    val link: SnsLinkReply?, val repostOf: SnsPostReply?, val replyCount: Long, val repostCount: Long,
    val quoteCount: Long, val likeCount: Long, val viewCount: Long, val liked: Boolean, val reposted: Boolean,
    val bookmarked: Boolean, val mine: Boolean, val editable: Boolean, val deleted: Boolean, val hidden: Boolean,
    val unavailable: Boolean, val createdAt: String,
)

@Serializable
class SnsPageReply(val items: List<SnsPostReply>, val nextCursor: Long?)

@Serializable
class SnsThreadReply(val ancestors: List<SnsPostReply>, val post: SnsPostReply, val replies: List<SnsPostReply>, val nextCursor: Long?)

@Serializable
class SnsPostBody(val content: String? = null, val mediaIds: List<Long>? = null, val rating: String = "GENERAL", val replyToPostId: Long? = null)

@Serializable
class SnsMediaBody(val filePath: String, val fileName: String? = null, val fileSize: Long, val width: Int? = null, val height: Int? = null)

val HANDLE = Regex("^[a-z0-9_]{4,15}$")
private val URL = Regex("https?://[^\\s]+")

/** 둘 중 하나라도 상대를 차단했으면 서로 보이지 않는다. */
fun State.hiddenFrom(viewer: Long, author: Long) =
    blocked(snsBlocks, viewer, author) || blocked(snsBlocks, author, viewer)

fun State.snsProfileReply(viewer: Long, p: SnsProfileRow): SnsProfileReply {
    val a = account(p.accountId)
    return SnsProfileReply(
        p.accountId, p.handle.ifEmpty { null }, p.displayName, p.bio, p.location, p.website, p.avatarUrl, p.headerUrl, p.privateAccount,
        postsCount = snsPosts.count { it.authorId == p.accountId && !it.deleted && it.type != "REPLY" }.toLong(),
        followersCount = follows.count { it.to == p.accountId }.toLong(),
        followingCount = follows.count { it.from == p.accountId }.toLong(),
        staff = a?.staff ?: false,
        me = viewer == p.accountId,
        following = if (follows.any { it.from == viewer && it.to == p.accountId }) "FOLLOWING" else null,
        followsYou = follows.any { it.from == p.accountId && it.to == viewer },
        blocking = blocked(snsBlocks, viewer, p.accountId),
        muting = blocked(snsMutes, viewer, p.accountId),
        locked = false,
        suspended = a?.sns?.suspendedUntil != null || a?.deactivated == true,
    )
}

fun State.author(id: Long): SnsAuthorReply? = snsProfile(id)?.let {
    SnsAuthorReply(it.accountId, it.handle, it.displayName, it.avatarUrl, it.privateAccount, account(id)?.staff ?: false)
}

fun State.snsPostReply(viewer: Long, p: SnsPostRow, depth: Int = 0): SnsPostReply {
    val gone = p.deleted || p.hidden
    val unavailable = hiddenFrom(viewer, p.authorId)
    val show = !gone && !unavailable
    val inner = { id: Long? -> id?.let { i -> snsPosts.find { it.id == i } }?.takeIf { depth < 1 }?.let { snsPostReply(viewer, it, depth + 1) } }
    val live = snsPosts.filter { !it.deleted }
    return SnsPostReply(
        id = p.id,
        type = p.type,
        author = author(p.authorId),
        content = if (show) p.content else null,
        media = if (show) snsMedia.filter { it.id in p.mediaIds }.sortedBy { p.mediaIds.indexOf(it.id) }
            .map { SnsMediaReply(it.id, "/files/${it.filePath}", it.width, it.height) } else emptyList(),
        replyToPostId = p.replyToPostId,
        replyToHandle = p.replyToPostId?.let { r -> snsPosts.find { it.id == r } }?.let { snsProfile(it.authorId)?.handle },
        rootPostId = p.rootPostId,
        quoted = inner(p.quotedId),
        link = p.content?.takeIf { show }?.let { URL.find(it) }?.value?.let { SnsLinkReply(it, it.substringAfter("://").substringBefore('/')) },
        repostOf = inner(p.repostOfId),
        replyCount = live.count { it.replyToPostId == p.id }.toLong(),
        repostCount = live.count { it.repostOfId == p.id && it.type == "REPOST" }.toLong(),
        quoteCount = live.count { it.quotedId == p.id }.toLong(),
        likeCount = p.likes.size.toLong(),
        viewCount = p.views,
        liked = viewer in p.likes,
        reposted = live.any { it.repostOfId == p.id && it.authorId == viewer && it.type == "REPOST" },
        bookmarked = false,
        mine = p.authorId == viewer,
        editable = p.authorId == viewer && !p.deleted,
        deleted = p.deleted,
        hidden = p.hidden,
        unavailable = unavailable,
        createdAt = p.createdAt,
    )
}

/**
 * 타임라인 한 장: 새 글부터, before 보다 작은 id 만. 차단한(피드에서는 뮤트한 사람도) 사람의 글은 재게시로도 빠진다.
 */
fun State.timeline(viewer: Long, before: Long?, size: Int, mutes: Boolean = true, keep: (SnsPostRow) -> Boolean): SnsPageReply {
    val list = snsPosts.filter {
        val authors = listOfNotNull(it.authorId, it.repostOfId?.let { r -> snsPosts.find { o -> o.id == r }?.authorId })
        !it.deleted && !it.hidden && it.type != "REPLY" && (before == null || it.id < before) &&
            authors.none { a -> hiddenFrom(viewer, a) || (mutes && blocked(snsMutes, viewer, a)) } && keep(it)
    }.sortedByDescending { it.id }
    val chunk = list.take(size.coerceIn(1, 100))
    return SnsPageReply(chunk.map { snsPostReply(viewer, it) }, if (list.size > chunk.size) chunk.last().id else null)
}

fun State.snsCaps(a: Account): SnsCaps {
    val caps = a.sns.copy(staff = a.staff, hasProfile = snsProfile(a.id) != null)
    return if (a.staff) caps.copy(basic = true, media = true) else caps
}

fun State.visiblePost(viewer: Long, id: Long): SnsPostRow =
    snsPosts.find { it.id == id && !it.deleted && !it.hidden }?.takeIf { !hiddenFrom(viewer, it.authorId) }
        ?: notFound("게시물을 찾을 수 없어요.")

fun Route.snsRoutes(s: Stub) {
    get("/v1/sns/access") {
        val a = s.me(call)
        call.ok(s.tx { snsCaps(a) })
    }

    get("/v1/sns/profile/me") {
        val a = s.me(call)
        val reply = s.tx { snsProfile(a.id)?.let { snsProfileReply(a.id, it) } }
        if (reply == null) call.done() else call.ok(reply)
    }

    get("/v1/sns/profile/handle-available") {
        val a = s.me(call)
        val handle = call.query("handle")?.trim().orEmpty()
        call.ok(s.tx { HANDLE.matches(handle) && snsProfiles.none { it.handle == handle && it.accountId != a.id } })
    }

    put("/v1/sns/profile") {
        val a = s.me(call)
        val body = call.body<SnsProfileBody>()
        val reply = s.tx {
            if (!snsCaps(a).basic) forbidden("SNS를 쓸 수 없는 계정이에요.")
            val handle = body.handle?.trim()?.takeIf { it.isNotEmpty() }
            if (handle != null && !HANDLE.matches(handle)) badRequest("핸들은 영문 소문자·숫자·밑줄로 4~15자예요.")
            if (handle != null && snsProfiles.any { it.handle == handle && it.accountId != a.id }) {
                fail(HttpStatusCode.Conflict, "이미 쓰고 있는 핸들이에요.")
            }
            val name = body.displayName?.trim()
            if (name != null && name.codePointCount(0, name.length) > 50) badRequest("이름은 50자까지 쓸 수 있어요.")
            val bio = body.bio?.trim()
            if (bio != null && bio.length > 160) badRequest("소개는 160자까지 쓸 수 있어요.")
            val p = snsProfile(a.id) ?: SnsProfileRow(a.id, handle ?: badRequest("핸들을 정해 주세요."), name ?: a.displayName)
                .also { snsProfiles += it }
            handle?.let { p.handle = it }
            name?.let { p.displayName = it.ifEmpty { null } }
            bio?.let { p.bio = it.ifEmpty { null } }
            snsProfileReply(a.id, p)
        }
        call.ok(reply)
    }

    get("/v1/sns/profile/by-handle/{handle}") {
        val a = s.me(call)
        val handle = call.parameters["handle"].orEmpty().removePrefix("@")
        val reply = s.tx {
            val p = snsProfiles.find { it.handle == handle } ?: notFound("사용자를 찾을 수 없어요.")
            if (blocked(snsBlocks, p.accountId, a.id)) notFound("사용자를 찾을 수 없어요.")
            snsProfileReply(a.id, p)
        }
        call.ok(reply)
    }

    get("/v1/sns/timeline/home") {
        val a = s.me(call)
        val before = call.query("before")?.toLongOrNull()
        val size = call.intQuery("size", 20)
        val reply = s.tx {
            val following = follows.filter { it.from == a.id }.map { it.to }.toSet() + a.id
            timeline(a.id, before, size) { it.authorId in following }
        }
        call.ok(reply)
    }

    get("/v1/sns/timeline/latest") {
        val a = s.me(call)
        val before = call.query("before")?.toLongOrNull()
        val size = call.intQuery("size", 20)
        val reply = s.tx {
            val following = follows.filter { it.from == a.id }.map { it.to }.toSet() + a.id
            timeline(a.id, before, size) { snsProfile(it.authorId)?.privateAccount != true || it.authorId in following }
        }
        call.ok(reply)
    }

    get("/v1/sns/timeline/profile/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        val before = call.query("before")?.toLongOrNull()
        val size = call.intQuery("size", 20)
        val reply = s.tx {
            snsProfile(id) ?: notFound("사용자를 찾을 수 없어요.")
            if (hiddenFrom(a.id, id)) SnsPageReply(emptyList(), null)
            else timeline(a.id, before, size, mutes = false) { it.authorId == id }
        }
        call.ok(reply)
    }

    get("/v1/sns/post/{postId}") {
        val a = s.me(call)
        val id = call.longParam("postId")
        val after = call.query("after")?.toLongOrNull()
        val size = call.intQuery("size", 20).coerceIn(1, 100)
        val reply = s.tx {
            val post = visiblePost(a.id, id)
            val ancestors = generateSequence(post.replyToPostId?.let { r -> snsPosts.find { it.id == r } }) { p ->
                p.replyToPostId?.let { r -> snsPosts.find { it.id == r } }
            }.take(50).toList().reversed()
            val replies = snsPosts.filter {
                it.replyToPostId == post.id && !it.deleted && (after == null || it.id > after) &&
                    !hiddenFrom(a.id, it.authorId) && !blocked(snsMutes, a.id, it.authorId)
            }.sortedBy { it.id }
            val chunk = replies.take(size)
            SnsThreadReply(
                ancestors.map { snsPostReply(a.id, it) },
                snsPostReply(a.id, post),
                chunk.map { snsPostReply(a.id, it) },
                if (replies.size > chunk.size) chunk.last().id else null,
            )
        }
        call.ok(reply)
    }

    post("/v1/sns/post/{postId}/view") {
        val a = s.me(call)
        val id = call.longParam("postId")
        s.tx { visiblePost(a.id, id).views++ }
        call.done()
    }

    post("/v1/sns/post/{postId}/like") {
        val a = s.me(call)
        val id = call.longParam("postId")
        val liked = s.tx {
            val p = visiblePost(a.id, id)
            if (!snsCaps(a).basic) forbidden("SNS를 쓸 수 없는 계정이에요.")
            if (a.id in p.likes) { p.likes.remove(a.id); false } else { p.likes.add(a.id); true }
        }
        call.ok(liked)
    }

    post("/v1/sns/post/{postId}/repost") {
        val a = s.me(call)
        val id = call.longParam("postId")
        val reposted = s.tx {
            if (!snsCaps(a).basic) forbidden("SNS를 쓸 수 없는 계정이에요.")
            snsProfile(a.id) ?: forbidden("먼저 SNS 프로필을 만들어 주세요.")
            // 리포스트를 다시 리포스트하면 원글을 리포스트한다.
            val target = visiblePost(a.id, id).let { p -> p.repostOfId?.let { visiblePost(a.id, it) } ?: p }
            val mine = snsPosts.find { it.type == "REPOST" && it.repostOfId == target.id && it.authorId == a.id && !it.deleted }
            if (mine != null) { mine.deleted = true; false }
            else { snsPosts += SnsPostRow(nextId(), a.id, "REPOST", repostOfId = target.id, createdAt = nowIso()); true }
        }
        call.ok(reposted)
    }

    post("/v1/sns/media") {
        val a = s.me(call)
        val body = call.body<SnsMediaBody>()
        val reply = s.tx {
            if (!snsCaps(a).media) forbidden("사진을 올릴 수 없는 계정이에요.")
            val up = uploads[body.filePath]?.takeIf { it.ownerId == a.id } ?: badRequest("올린 파일을 찾을 수 없어요.")
            if (!up.contentType.startsWith("image/")) badRequest("사진 파일만 올릴 수 있어요.")
            val m = SnsMediaRow(nextId(), a.id, up.path, body.fileName ?: up.fileName, body.fileSize, body.width, body.height)
            snsMedia += m
            SnsMediaReply(m.id, "/files/${m.filePath}", m.width, m.height)
        }
        call.ok(reply)
    }

    post("/v1/sns/post") {
        val a = s.me(call)
        val body = call.body<SnsPostBody>()
        val reply = s.tx {
            val caps = snsCaps(a)
            if (!caps.basic) forbidden("SNS를 쓸 수 없는 계정이에요.")
            if (caps.suspendedUntil != null) forbidden("${caps.suspendedUntil}까지 글을 쓸 수 없어요.")
            snsProfile(a.id) ?: forbidden("먼저 SNS 프로필을 만들어 주세요.")
            val content = body.content?.trim()?.takeIf { it.isNotEmpty() }
            val mediaIds = body.mediaIds.orEmpty().distinct()
            if (content == null && mediaIds.isEmpty()) badRequest("글이나 사진을 넣어 주세요.")
            if (content != null && content.codePointCount(0, content.length) > caps.maxChars) badRequest("글은 ${caps.maxChars}자까지 쓸 수 있어요.")
            if (mediaIds.size > caps.maxMedia) badRequest("사진은 ${caps.maxMedia}장까지 붙일 수 있어요.")
            val media = mediaIds.map { id ->
                snsMedia.find { it.id == id && it.ownerId == a.id && it.postId == null } ?: badRequest("붙일 수 없는 사진이 있어요.")
            }
            val parent = body.replyToPostId?.let { visiblePost(a.id, it) }
            val post = SnsPostRow(
                id = nextId(),
                authorId = a.id,
                type = if (parent != null) "REPLY" else "POST",
                content = content,
                mediaIds = mediaIds,
                replyToPostId = parent?.id,
                rootPostId = parent?.let { it.rootPostId ?: it.id },
                rating = body.rating,
                createdAt = nowIso(),
            )
            snsPosts += post
            media.forEach { it.postId = post.id }
            snsPostReply(a.id, post)
        }
        call.ok(reply)
    }

    delete("/v1/sns/post/{postId}") {
        val a = s.me(call)
        val id = call.longParam("postId")
        s.tx {
            val p = snsPosts.find { it.id == id && !it.deleted } ?: notFound("게시물을 찾을 수 없어요.")
            if (p.authorId != a.id && !a.staff) forbidden("내 게시물만 지울 수 있어요.")
            p.deleted = true
        }
        call.done()
    }

    post("/v1/sns/report") {
        val a = s.me(call)
        val body = call.body<ReportBody>()
        s.tx {
            if (body.targetType == "POST") snsPosts.find { it.id == body.targetId } ?: notFound("게시물을 찾을 수 없어요.")
            else account(body.targetId) ?: notFound("사용자를 찾을 수 없어요.")
            report(a, "sns", body)
        }
        call.done()
    }

    post("/v1/sns/block/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx {
            relate(snsBlocks, a.id, id, "나를 차단할 수는 없어요.", "사용자를 찾을 수 없어요.")
            // 차단하면 서로의 팔로우가 끊긴다.
            follows.removeIf { (it.from == a.id && it.to == id) || (it.from == id && it.to == a.id) }
        }
        call.done()
    }

    delete("/v1/sns/block/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { unrelate(snsBlocks, a.id, id) }
        call.done()
    }

    get("/v1/sns/blocks") {
        val a = s.me(call)
        val reply = s.tx {
            snsBlocks.filter { it.ownerId == a.id }.map { b ->
                // 프로필이 없는 계정은 이름만 있는 빈 프로필로.
                snsProfileReply(a.id, snsProfile(b.targetId) ?: SnsProfileRow(b.targetId, "", account(b.targetId)?.displayName))
            }
        }
        call.ok(reply)
    }

    post("/v1/sns/mute/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { relate(snsMutes, a.id, id, "나를 뮤트할 수는 없어요.", "사용자를 찾을 수 없어요.") }
        call.done()
    }

    delete("/v1/sns/mute/{accountId}") {
        val a = s.me(call)
        val id = call.longParam("accountId")
        s.tx { unrelate(snsMutes, a.id, id) }
        call.done()
    }
}

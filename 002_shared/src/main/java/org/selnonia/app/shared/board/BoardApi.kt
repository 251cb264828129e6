/*
 * Wraps the board endpoints of the shared HTTP client in typed suspend calls: categories,
 * permissions, post lists and details, comments, likes, scraps, reports and author blocks. Each
 * read call prepares a request, executes it, and reads the body as text. It then throws
 * `toApiException` on a non-success status, or decodes the `ApiEnvelope` payload and falls back to
 * an empty default when the body is blank or its data is null. Write calls skip decoding and rely
 * on `ensureSuccess`. The only state is the injected `api`, which also supplies the current site
 * for `visible`.
 */
package org.selnonia.app.shared.board

import io.ktor.client.request.parameter
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.api.ApiEnvelope
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.api.ensureSuccess
import org.selnonia.app.shared.api.toApiException
import org.selnonia.app.shared.safety.ReportBody
import org.selnonia.app.shared.safety.ReportReason

/**
 * 게시판 API를 감싼다. 카테고리 목록과 권한, 글 목록·상세, 댓글 조회·등록·삭제,
 * 좋아요·스크랩, 신고, 작성자 가림을 한곳에서 다룬다.
 */
public class BoardApi(private val api: TtcApi) {
    /** 댓글 본문의 최대 글자 수. */
    public companion object {
        /**
         * Public limit on comment length for callers; `addComment` itself only trims the text
         * before sending it.
         */
        public const val COMMENT_MAX: Int = 900
    }

    /** 게시판 카테고리 목록을 속성·설정과 함께 불러 정렬해 돌려준다. 응답이 비면 빈 목록. */
    public suspend fun categories(): List<BoardCategory> {
        val res = api.http.prepareGet("/v1/category/getCategoryList") {
            // Calling `parameter` twice with the same key appends both values, so the query
            // carries include=attribute and include=setting.
            parameter("include", "attribute")
            parameter("include", "setting")
        }.execute()
        // The body is read before the status check so that the error text can be handed to
        // `toApiException`.
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // A blank body skips decoding, and the null data then becomes an empty list below.
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(BoardCategoryList.serializer()), raw).data
        // `sortedBy` is stable, so categories with equal `orderSeq` keep the server's order; for
        // example, orderSeq 2, 1, 1 comes back as 1, 1, 2.
        return (data?.list ?: emptyList()).sortedBy { it.orderSeq }
    }

    /** 역할과 현재 사이트, 대시보드 여부에 따라 이 사용자에게 보이는 카테고리만 거른다. */
    public fun visible(
        categories: List<BoardCategory>,
        roleNames: List<String>,
        onDashboard: Boolean,
    ): List<BoardCategory> =
        categories.filter {
            // The site is read from `api.client` on every call, so the result follows whatever
            // site is current at that moment.
            it.visibleFor(roleNames, api.client.site, onDashboard)
        }

    /** 한 카테고리에 대한 게시판 권한을 읽는다 — 응답이 비면 기본값. */
    public suspend fun permission(category: String): BoardPermission {
        val res = api.http.prepareGet("/v1/board/getPermission") {
            parameter("category", category)
        }.execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(BoardPermission.serializer().nullable), raw).data
        return data ?: BoardPermission()
    }

    /** 한 카테고리의 글 목록을 페이지 단위로 부른다. keyword는 앞뒤 공백을 자르고, 비어 있으면 보내지 않는다. */
    public suspend fun list(
        category: String,
        page: Int = 1,
        size: Int = 20,
        keyword: String? = null,
        sort: String? = null,
    ): BoardPage {
        val res = api.http.prepareGet("/v1/board/getBoardList") {
            parameter("category", category)
            parameter("page", page)
            parameter("size", size)
            // For example, " news " is sent as "news", while null or "   " leaves the keyword
            // parameter out entirely.
            if (!keyword.isNullOrBlank()) parameter("keyword", keyword.trim())
            // When sort is null, no sort parameter is sent.
            if (sort != null) parameter("sort", sort)
        }.execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(BoardPage.serializer().nullable), raw).data
        return data ?: BoardPage()
    }

    /** id와 카테고리로 글 하나를 부른다 — 응답이 비면 null. countView=true로 조회한다. */
    public suspend fun detail(category: String, id: Long): BoardDetail? {
        val res = api.http.prepareGet("/v1/board/getBoard") {
            parameter("category", category)
            parameter("id", id)
            // Every detail fetch asks the server to count a view, so repeated fetches of the same
            // post send countView each time.
            parameter("countView", true)
        }.execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        // Unlike the other reads, this returns null rather than a default, both for a blank body
        // and for an envelope whose data is null.
        return if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(BoardDetail.serializer().nullable), raw).data
    }

    /** 한 글의 댓글 목록을 페이지 단위로 부른다. */
    public suspend fun comments(category: String, boardId: Long, page: Int = 1, size: Int = 20): BoardCommentPage {
        val res = api.http.prepareGet("/v1/comment/getCommentList") {
            parameter("category", category)
            parameter("boardId", boardId)
            parameter("page", page)
            parameter("size", size)
        }.execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(BoardCommentPage.serializer().nullable), raw).data
        return data ?: BoardCommentPage()
    }

    /** 댓글을 등록한다 — 본문은 앞뒤 공백을 잘라 보낸다. */
    public suspend fun addComment(category: String, boardId: Long, content: String, parentId: Long? = null) {
        val res = api.http.preparePost("/v1/comment") {
            contentType(ContentType.Application.Json)
            // The trimmed content is sent, and `parentId` is passed by name, so a null value
            // reaches the body as is.
            setBody(CommentWriteBody(category, boardId, content.trim(), parentId = parentId))
        }.execute()
        // Only the status is checked here; the response body is not decoded.
        res.ensureSuccess()
    }

    /** 댓글을 지운다. */
    public suspend fun deleteComment(id: Long) {
        // The comment id goes into the path, and no request body is sent.
        val res = api.http.prepareDelete("/v1/comment/$id").execute()
        res.ensureSuccess()
    }

    /** 글에 좋아요를 보낸다 — 응답이 비면 기본값. */
    public suspend fun like(boardId: Long): LikeResult {
        // This POST carries no body; the board id in the path identifies the target.
        val res = api.http.preparePost("/v1/board/$boardId/like").execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(LikeResult.serializer().nullable), raw).data
        return data ?: LikeResult()
    }

    /** 글을 스크랩한다 — 응답이 비면 기본값. */
    public suspend fun scrap(boardId: Long): ScrapResult {
        val res = api.http.preparePost("/v1/board/$boardId/scrap").execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(ScrapResult.serializer().nullable), raw).data
        return data ?: ScrapResult()
    }

    /** 글이나 댓글을 신고한다. */
    public suspend fun report(
        targetType: String,
        targetId: Long,
        reason: ReportReason,
        detail: String? = null,
    ) {
        val res = api.http.preparePost("/v1/board-report") {
            contentType(ContentType.Application.Json)
            // `ReportBody.of` assembles the JSON body from the target, the reason and the optional
            // detail.
            setBody(ReportBody.of(targetType, targetId, reason, detail))
        }.execute()
        res.ensureSuccess()
    }

    /** 내가 가린 작성자 목록 — 응답이 비면 빈 목록. */
    public suspend fun blocks(): List<BoardBlock> {
        val res = api.http.prepareGet("/v1/board-block").execute()
        val raw = res.bodyAsText()
        if (!res.status.isSuccess()) throw toApiException(res.status.value, raw)
        val data = if (raw.isBlank()) null else
            apiJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(BoardBlock.serializer())), raw).data
        return data ?: emptyList()
    }

    /** 작성자를 가린다. */
    public suspend fun block(accountId: Long) {
        val res = api.http.preparePost("/v1/board-block") {
            contentType(ContentType.Application.Json)
            // Blocking sends the account id in a JSON body, while `unblock` puts it in the path.
            setBody(BoardBlockBody(accountId))
        }.execute()
        res.ensureSuccess()
    }

    /** 가림을 해제한다. */
    public suspend fun unblock(accountId: Long) {
        // The account id in the path selects which block to remove.
        val res = api.http.prepareDelete("/v1/board-block/$accountId").execute()
        res.ensureSuccess()
    }
}

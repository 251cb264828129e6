package org.selnonia.app.shared.link

/**
 * App Link 라우터.
 *
 * [DOMAIN] 및 그 서브도메인 URL 을 앱이 아는 화면으로 해석한다.
 *
 * 지원 서브도메인(SITES):
 *   total    /board[/<category>[/<id>]]            게시판
 *   total    /activity-today|/activity-history     활동계획
 *   message  /message[?room=<id>]                  안부채팅
 *   sns      /sns[/post/<id>]                      SNS
 *   mypage   /profile (tab=billing 제외)           마이페이지
 *
 * 카테고리 세그먼트는 검증 없이 문자열로 통과시킨다(웹전용 report/me 만 제외).
 */
sealed class AppLink {

    /** 게시판. category·id 둘 다 없으면(/board) 게시판 루트. */
    data class Board(val category: String?, val id: Long?) : AppLink()

    /** 활동계획. history=false: /activity-today / true: /activity-history */
    data class Activity(val history: Boolean) : AppLink()

    /** 안부채팅. roomId 는 room 쿼리 값이며 없을 수 있다. */
    data class ChatRoom(val roomId: Long?) : AppLink()

    /** SNS. postId 없으면 /sns, 있으면 /sns/post/<id> 게시물. */
    data class SnsPost(val postId: Long?) : AppLink()

    /** 마이페이지. */
    data object Mypage : AppLink()

    companion object {
        const val DOMAIN = "linkhub.example"

        /** 모바일에서 열 수 있는 사이트 서브도메인. */
        private val SITES = setOf("total", "message", "sns", "mypage")

        /** 게시판 카테고리 중 웹전용이라 모바일에서 열지 않는 것. */
        private val BOARD_WEB_ONLY = setOf("report", "me")

        /**
         * URL 에서 호스트(=사이트)와 경로를 분리해 해석한다.
         * 스킴 유무와 무관하게 호스트명 기준으로 처리. [DOMAIN] 외 host 는 null.
         */
        fun fromUrl(url: String): AppLink? {
            // Without "://" the whole string is taken as host plus path, so
            // "sns.linkhub.example/sns" resolves like the https form.
            val rest = url.substringAfter("://", url)
            // The host ends at the first '/', '?' or ':', so a port is dropped.
            val host = rest.substringBefore('/').substringBefore('?').substringBefore(':').lowercase()
            val path = "/" + rest.substringAfter('/', "")
            if (host != DOMAIN && !host.endsWith(".$DOMAIN")) return null
            // The bare domain gives a null target, so parse infers the site from the path alone.
            val target = if (host.endsWith(".$DOMAIN")) host.removeSuffix(".$DOMAIN") else null
            return parse(target, path)
        }

        /**
         * 사이트(target, 서브도메인)와 경로로 해석한다.
         * target 미지정(null)이면 경로만으로 추정하고, 지정됐는데 SITES 외 서브도메인이면 null(미지원).
         */
        fun parse(target: String?, linkPath: String): AppLink? {
            val path = linkPath.substringBefore('?').trimEnd('/').ifEmpty { "/" }
            // Pairs without '=' are dropped, a repeated key keeps its last value, and values are
            // not URL-decoded.
            val query = linkPath.substringAfter('?', "").split('&').mapNotNull {
                val p = it.split('=', limit = 2)
                if (p.size == 2) p[0] to p[1] else null
            }.toMap()
            // Empty segments are dropped, so "/board//free/" yields ["board", "free"].
            val seg = path.trim('/').split('/').filter { it.isNotEmpty() }

            val site = target?.lowercase()
            if (site != null && site !in SITES) return null   // 알 수 없는 서브도메인 → 미지원

            // 게시판 — total(또는 미지정)
            if (seg.firstOrNull() == "board" && (site == null || site == "total")) return when {
                // A non-numeric id rejects the whole link rather than falling back to the
                // category. The web-only check applies only to two segments.
                seg.size == 3 -> Board(seg[1], seg[2].toLongOrNull() ?: return null)
                seg.size == 2 && seg[1] !in BOARD_WEB_ONLY -> Board(seg[1], null)
                seg.size == 1 -> Board(null, null)
                else -> null           // /board/report, /board/me(웹전용) 등
            }
            // 활동계획 — total(또는 미지정)
            if (path == "/activity-today" && (site == null || site == "total")) return Activity(false)
            if (path == "/activity-history" && (site == null || site == "total")) return Activity(true)
            // 안부채팅 — message
            if (path == "/message" && (site == null || site == "message")) return ChatRoom(query["room"]?.toLongOrNull())
            // SNS — sns
            if (seg.firstOrNull() == "sns" && (site == null || site == "sns")) return when {
                seg.size == 1 -> SnsPost(null)
                seg.size == 3 && seg[1] == "post" -> SnsPost(seg[2].toLongOrNull() ?: return null)
                else -> null
            }
            // 마이페이지 — mypage
            if (path == "/profile" && (site == null || site == "mypage")) {
                // The tab value is compared case-sensitively.
                if (query["tab"] == "billing") return null   // billing 탭은 미지원
                return Mypage
            }
            return null
        }
    }
}

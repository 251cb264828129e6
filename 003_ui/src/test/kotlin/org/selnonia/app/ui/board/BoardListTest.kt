/*
 * Checks the board home and the paged board list against a server from startStub, using the
 * vertical centres of text nodes to assert order and position. Home tests record the routes handed
 * to onOpen instead of navigating. List tests that need several pages swap the default server for
 * one from startStubWithManyPosts, which is why stub is a var. The test on racing loads holds back
 * the page-2 answer with an HttpSend interceptor so that a search can overtake it.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.main.Route
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Board home and board list: which boards this account sees, and which posts. */
class BoardListTest {
    @get:Rule
    val rule = createComposeRule()
    private var stub: RunningStub = startStub()

    @After
    fun stop() = stub.stop()

    /**
     * Vertical centre of the single node showing text, in root coordinates, where smaller means
     * higher; it fails unless exactly one node matches.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y

    @Test
    fun homeListsTheBoardsThisAccountMaySeeInOrder() {
        val opened = mutableListOf<Route>()
        val model = stub.member("member1")
        rule.setContent { BoardHomeScreen(model, onBack = {}, onOpen = { opened += it }) }
        rule.see("자유게시판")
        assertTrue(top("공지사항") < top("자유게시판"))
        // member1 lacks the role for the staff board, so its name never appears.
        assertFalse(rule.hasText("운영진 게시판"))
        rule.onNodeWithText("자유게시판").performClick()
        // One click gives exactly one route, carrying both the key and the title.
        assertEquals(listOf<Route>(Route.BoardList("free", "자유게시판")), opened)

        // The OWNER-only board is there for staff: the roles come from the loaded profile.
        val staff = stub.member("staff")
        // Checked through the API because the rule holds only one content. The staff account's
        // role names, loaded by refreshAccount inside member, keep the staff board third after
        // notice and free.
        val boards = runBlocking { staff.boards.visible(staff.boards.categories(), staff.roleNames, false) }
        assertEquals(listOf("notice", "free", "staff"), boards.map { it.key })
    }

    @Test
    fun listPagesOnScrollMarksPinnedPostsAndSearches() {
        // The default seed has too few posts to page, so its server is replaced before any content
        // is set.
        stub.stop()
        stub = startStubWithManyPosts()
        val model = stub.member("member1")
        rule.setContent { BoardListScreen(model, "free", "자유게시판", onBack = {}, onOpen = {}) }
        rule.see("페이지 글 42")
        // The pinned post comes first, marked.
        assertTrue(abs(top("공지") - top("페이지 글 42")) < 8f)
        assertTrue(top("페이지 글 42") < top("오늘 회고: 작은 성공"))
        // Reaching the end of each page loads the next one: 45 posts in pages of 20. A keyword typed but not yet
        // searched for leaves the pages those of the list shown.
        rule.onNode(hasSetTextAction()).performTextInput("물컵")
        // These are the last posts of pages 1, 2 and 3. Page 1 holds the pinned post, the three
        // seeded posts and 1 to 16; page 2 holds 17 to 36; page 3 holds the last five. Seeing all
        // three proves the typed but unsearched keyword did not filter the pages.
        rule.see("페이지 글 16")
        rule.see("페이지 글 36")
        rule.see("페이지 글 41")

        rule.see(hasSetTextAction())
        // The IME action, not typing, starts the search.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForNo("오늘 회고: 작은 성공")
        rule.see("물 마시기 팁 공유해요")
        assertFalse(rule.hasText("페이지 글 41"))
        rule.onNode(hasSetTextAction()).performTextReplacement("없는 낱말")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.see("찾는 글이 없습니다.")
        // Clearing the keyword lists everything again from the first page.
        rule.onNodeWithContentDescription("지우기").performClick()
        // 16 is the last post of page 1, so the unfiltered first page is back.
        rule.see("페이지 글 16")
    }

    @Test
    fun aSearchWhileTheNextPageLoadsDropsThatPage() {
        stub.stop()
        stub = startStubWithManyPosts()
        val model = stub.member("member1")
        // asked completes once the page-2 answer has arrived, and held keeps that answer from
        // reaching the screen until the test releases it.
        val asked = CompletableDeferred<Unit>()
        val held = CompletableDeferred<Unit>()
        // The first answer for page 2 is held back until the search has been shown.
        model.api.http.plugin(HttpSend).intercept { request ->
            execute(request).also { if (request.url.parameters["page"] == "2") { asked.complete(Unit); held.await() } }
        }
        // Tall enough for the search field and the end of the first page at once, so page 2 is asked for at the start.
        rule.setContent {
            Box(Modifier.requiredHeight(2_000.dp)) { BoardListScreen(model, "free", "자유게시판", onBack = {}, onOpen = {}) }
        }
        // Returns once page 2 was asked for and answered, while its answer is still held.
        rule.settle { asked.isCompleted }
        // "페이지 글" finds 42 posts, so its first page is as long as the one shown.
        rule.onNode(hasSetTextAction()).performTextInput("페이지 글")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForNo("오늘 회고: 작은 성공")
        // Released only after the search results are on screen, so the stale page arrives late.
        held.complete(Unit)
        rule.see("페이지 글 39")
        // Had the stale page 2 of the unfiltered list been appended, 17 would show twice. 39,
        // which that page lacks, shows the search's own next page loaded.
        assertEquals(1, rule.onAllNodesWithText("페이지 글 17").fetchSemanticsNodes().size)
    }

    @Test
    fun listTellsAMissingReadPermission() {
        val model = stub.member("member1")
        rule.setContent { BoardListScreen(model, "staff", "staff", onBack = {}, onOpen = {}) }
        rule.see("이 게시판을 읽을 권한이 없습니다")
    }

    @Test
    fun listShowsAnActiveRestrictionWithItsReason() {
        // newbie is under an active restriction, yet the list still shows posts alongside the
        // notice.
        val model = stub.member("newbie")
        rule.setContent { BoardListScreen(model, "free", "자유게시판", onBack = {}, onOpen = {}) }
        rule.see("이용 제한 중입니다 — 도배 신고가 쌓여 글과 댓글을 쓸 수 없어요.")
        rule.see("아침 걷기 같이 하실 분")
    }
}

package org.selnonia.app.ui.board

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.main.Route
import org.selnonia.app.ui.waitForText
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Board home and board list: which boards, which posts, and the ways in from the dashboard and links. */
class BoardListTest {
    @get:Rule
    val rule = createComposeRule()
    private var stub: RunningStub = startStub()

    @After
    fun stop() = stub.stop()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y

    @Test
    fun homeListsTheBoardsThisAccountMaySeeInOrder() {
        val opened = mutableListOf<Route>()
        var model by mutableStateOf(stub.member("member1"))
        rule.setContent { key(model) { BoardHomeScreen(model, onBack = {}, onOpen = { opened += it }) } }
        rule.waitForText("자유게시판")
        assertTrue(top("공지사항") < top("자유게시판"))
        assertFalse(rule.hasText("운영진 게시판"))
        rule.onNodeWithText("자유게시판").performClick()
        assertEquals(listOf<Route>(Route.BoardList("free", "자유게시판")), opened)

        // The OWNER-only board appears for staff.
        model = stub.member("staff")
        rule.waitForText("운영진 게시판")
        assertTrue(top("자유게시판") < top("운영진 게시판"))
    }

    @Test
    fun listPagesOnScrollMarksPinnedPostsAndSearches() {
        stub.stop()
        stub = startStubWithManyPosts()
        val model = stub.member("member1")
        rule.setContent { BoardListScreen(model, "free", "자유게시판", onBack = {}, onOpen = {}) }
        rule.waitForText("페이지 글 42")
        // The pinned post comes first, marked.
        assertTrue(abs(top("공지") - top("페이지 글 42")) < 8f)
        assertTrue(top("페이지 글 42") < top("오늘 회고: 작은 성공"))
        // Reaching the end of each page loads the next one: 45 posts in pages of 20.
        rule.see("페이지 글 16")
        rule.see("페이지 글 36")
        rule.see("페이지 글 41")

        rule.see(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput("물컵")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("물 마시기 팁 공유해요")
        rule.settleUntil { !rule.hasText("페이지 글 41") && !rule.hasText("오늘 회고: 작은 성공") }
        rule.onNode(hasSetTextAction()).performTextReplacement("없는 낱말")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("찾는 글이 없습니다.")
        // Clearing the keyword lists everything again from the first page.
        rule.onNodeWithContentDescription("지우기").performClick()
        rule.see("페이지 글 16")
    }

    @Test
    fun listTellsAMissingReadPermissionAndAnActiveRestrictionWithItsReason() {
        var shown by mutableStateOf(stub.member("member1") to "staff")
        rule.setContent { key(shown) { BoardListScreen(shown.first, shown.second, shown.second, onBack = {}, onOpen = {}) } }
        rule.waitForText("이 게시판을 읽을 권한이 없습니다")
        assertFalse(rule.hasText("아직 글이 없습니다."))

        shown = stub.member("newbie") to "free"
        rule.waitForText("이용 제한 중입니다 — 도배 신고가 쌓여 글과 댓글을 쓸 수 없어요.")
        rule.waitForText("아침 걷기 같이 하실 분")
    }

    @Test
    fun dashboardAndLinksOpenTheBoardScreens() {
        val model: AppModel = stub.member("member1")
        rule.setContent { MainApp(model) }
        try { dash(model) } catch (e: Throwable) {
            println("TREE>> fail " + rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).fetchSemanticsNodes().map { it.children.size })
            repeat(10) { rule.mainClock.advanceTimeByFrame() }
            println("TREE>> after frames " + rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).fetchSemanticsNodes().map { it.children.size })
            rule.onNode(androidx.compose.ui.test.hasScrollToIndexAction()).performMouseInput { moveTo(center) }
            rule.waitForIdle()
            println("TREE>> after mouse " + rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).fetchSemanticsNodes().map { it.children.size })
            rule.onNode(androidx.compose.ui.test.hasScrollToIndexAction()).performScrollToIndex(0)
            rule.waitForIdle()
            println("TREE>> after scroll " + rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).fetchSemanticsNodes().map { it.children.size })
            throw e }
    }

    private fun dash(model: AppModel) {
        // A dashboard preview row opens the post.
        rule.waitForText("이번 주 활동 안내")
        rule.onNodeWithText("이번 주 활동 안내").performClick()
        rule.waitForText("이번 주에는 아침 걷기와", substring = true)
        rule.onNodeWithContentDescription("뒤로").performClick()
        // "더보기" opens the list, "전체 게시판" the home.
        rule.waitForText("더보기")
        rule.onNodeWithText("더보기").performClick()
        rule.waitForText("검색어를 입력하세요")
        rule.waitForText("TTC 연습 서버에 오신 걸 환영해요")
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.waitForText("전체 게시판")
        rule.onNodeWithText("전체 게시판").performClick()
        rule.waitForText("자유게시판")
        rule.onNodeWithText("자유게시판").performClick()
        rule.waitForText("아침 걷기 같이 하실 분")
        rule.onNodeWithText("아침 걷기 같이 하실 분").performClick()
        rule.waitForText("매일 아침 7시에", substring = true)

        model.pendingLink = AppLink.fromUrl("https://linkhub.example/board/free/4")
        rule.waitForText("자기 전에 물컵을", substring = true)
        model.pendingLink = AppLink.fromUrl("https://linkhub.example/board/free")
        rule.waitForText("오늘 회고: 작은 성공")
        model.pendingLink = AppLink.fromUrl("https://linkhub.example/board")
        rule.waitForText("자유게시판")
        rule.waitForNoText("오늘 회고: 작은 성공")
    }
}

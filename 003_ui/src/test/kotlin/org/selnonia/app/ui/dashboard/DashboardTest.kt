/*
 * Checks the dashboard inside the full app against a stub server: what it shows once loaded, a
 * manual refresh after today's activity is prepared, and the links into the board screens. A plain
 * text wait is not enough for dashboard content. A text can already be on screen while a newer
 * load is still running, or a finished load can go unseen. `showsAfterLoad` deals with both, so
 * every dashboard content check goes through it.
 */
package org.selnonia.app.ui.dashboard

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.hasText as shows
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText

class DashboardTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    /**
     * Waits until the dashboard has finished loading (its refresh button is back) and shows all [texts].
     * Under the test rule the dashboard's loads resume off the UI thread (in the app they stay on it), and a state
     * write that lands during a recomposition can stay unseen; leaving the tab and coming back composes the dashboard
     * afresh from its state, which the shell keeps.
     */
    private fun showsAfterLoad(vararg texts: String) {
        // One 30-second deadline covers all retries, not each one.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            rule.waitForIdle()
            // The refresh button carries the "새로고침" description only when no load is running, so
            // its presence marks a finished load.
            val idle = rule.onAllNodesWithContentDescription("새로고침").fetchSemanticsNodes().isNotEmpty()
            if (idle && texts.all { rule.shows(it) }) return
            // The deadline is checked only after a failed look, so a screen that becomes right at
            // the last moment still passes.
            check(System.currentTimeMillis() < end) { "the dashboard never showed ${texts.toList()}" }
            Thread.sleep(300)
            // Reached only after a failed check: switching to the activity tab and back composes
            // the dashboard afresh from the state the shell keeps. A check that passes on its
            // first look never navigates.
            rule.onNode(hasText("활동") and hasClickAction()).performClick()
            rule.onNode(hasText("대시보드") and hasClickAction()).performClick()
        }
    }

    @Test
    fun fillsFromTheStandInRefreshesAndOpensTheBoards() {
        val model = stub.model()
        runBlocking { model.login("member1", PASSWORD) }
        rule.setContent { MainApp(model) }
        rule.waitForText("member1님, 안녕하세요.", timeoutMillis = 30_000)
        // Before any activity is recorded today, the count reads "0개".
        showsAfterLoad("개인 활동 플랜", "TTC 연습 서버에 오신 걸 환영해요", "0개")
        // 오늘 기록이 생긴 뒤 새로고침하면 다시 센다(필수 2, 선택 2).
        runBlocking { model.activity.prepare() }
        rule.onNodeWithContentDescription("새로고침").performClick()
        // After `prepare` and a refresh, the count reads "4개" and the ratio reads "2 / 2",
        // matching the two required and two optional entries.
        showsAfterLoad("4개", "2 / 2")

        // Each board screen is opened and left with the back button, so the next click happens on
        // the dashboard again.
        rule.onNodeWithText("더보기").performClick()
        rule.waitForText("검색어를 입력하세요")
        rule.onNodeWithText("공지사항").assertExists()
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.onNodeWithText("전체 게시판").performClick()
        rule.waitForText("게시판")
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.onNodeWithText("이번 주 활동 안내").performClick()
        // 글 화면: 읽기 전 제목은 "게시글", 읽은 뒤엔 게시판 이름.
        rule.settleUntil { !rule.shows("전체 게시판") && (rule.shows("게시글") || rule.shows("공지사항")) }
    }

    @Test
    fun anAccountWithoutSubscriptionsSaysSoOnceLoaded() {
        val model = stub.model()
        runBlocking { model.login("newbie", PASSWORD) }
        rule.setContent { MainApp(model) }
        rule.waitForText("newbie님, 안녕하세요.", timeoutMillis = 30_000)
        // With no subscriptions, the dashboard shows the empty-subscription message, and both
        // sides of the ratio are zero.
        showsAfterLoad("이용 중인 구독이 없습니다.", "0 / 0")
    }
}

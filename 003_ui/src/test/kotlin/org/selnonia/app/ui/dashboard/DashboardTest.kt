package org.selnonia.app.ui.dashboard

import androidx.compose.ui.test.junit4.createComposeRule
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
import org.selnonia.app.ui.model
import org.selnonia.app.ui.waitForText

class DashboardTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    @Test
    fun fillsFromTheStandInRefreshesAndOpensTheBoards() {
        val model = stub.model()
        runBlocking { model.login("member1", PASSWORD) }
        rule.setContent { MainApp(model) }
        rule.waitForText("member1님, 안녕하세요.", timeoutMillis = 30_000)
        rule.waitForText("개인 활동 플랜")
        rule.waitForText("TTC 연습 서버에 오신 걸 환영해요")
        rule.waitForText("0개")
        // 오늘 기록이 생긴 뒤 새로고침하면 세어 다시 보인다(필수 2, 선택 2).
        runBlocking { model.activity.prepare() }
        rule.onNodeWithContentDescription("새로고침").performClick()
        rule.waitForText("4개")
        rule.waitForText("2 / 2")

        rule.onNodeWithText("더보기").performClick()
        rule.waitForText("검색어를 입력하세요")
        rule.waitForText("이번 주 활동 안내")
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.onNodeWithText("전체 게시판").performClick()
        rule.waitForText("자유게시판")
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.onNodeWithText("이번 주 활동 안내").performClick()
        rule.waitForText("이번 주 활동 안내")
        rule.waitForText("댓글을 입력하세요")
    }

    @Test
    fun anAccountWithoutSubscriptionsSaysSoOnceLoaded() {
        val model = stub.model()
        runBlocking { model.login("newbie", PASSWORD) }
        rule.setContent { MainApp(model) }
        rule.waitForText("이용 중인 구독이 없습니다.", timeoutMillis = 30_000)
        rule.waitForText("0 / 0")
    }
}

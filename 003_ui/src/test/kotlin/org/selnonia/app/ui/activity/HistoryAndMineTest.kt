/*
 * UI tests of the history and "mine" sections of ActivityScreen, against a stub whose seed adds 42
 * approved past records and a personal-activity limit of 2. The model logs member1 in before any
 * screen is composed. Each test then drives the screen with clicks and typing and judges the
 * results by the text that appears.
 */
package org.selnonia.app.ui.activity

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.main.ActivitySection
import org.selnonia.app.ui.main.LinkRoutes
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText

class HistoryAndMineTest {
    @get:Rule
    val rule = createComposeRule()

    /** 14 more past days of records, so the history has more than one page (55 records). */
    private val stub = seededStub(
        """"records": [""" to """"records": [""" + (6..19).joinToString("") { day ->
            listOf(101, 102, 103).joinToString("") { """ { "accountId": 1, "day": -$day, "activityId": $it, "status": "APPROVED" },""" }
        },
        """"personalActivity": true,""" to """"personalActivity": true, "personalMax": 2,""",
    )
    /**
     * Logging in inside the initializer means the session exists before any test body composes a
     * screen, and runBlocking waits for it.
     */
    private val model = stub.model().also { runBlocking { it.login("member1", PASSWORD) } }

    @After
    fun stop() = stub.stop()

    @Test
    fun historyOpensByLinkShowsTheSummaryAndLoadsTheNextPage() {
        // The navigator starts empty and is routed only through LinkRoutes.open with the parsed
        // /activity-history link, so the history that appears is the one the link selected.
        val navigator = Navigator()
        LinkRoutes.open(navigator, AppLink.parse(null, "/activity-history")!!)
        rule.setContent { ActivityScreen(model, navigator) {} }
        // FIRST_LOAD covers the slow first composition; later waits use the 10 s default.
        rule.waitForText("연속 2일 · 최장 14일", timeoutMillis = FIRST_LOAD)
        rule.waitForText("인정 17일")
        // The lazy list is found by its scroll action. The 더 보기 button has to be scrolled into
        // composition before it can be clicked.
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("더 보기"))
        rule.onNodeWithText("더 보기").performClick()
        // 다음 쪽이 붙으면 목록 끝까지 내려가도 "더 보기" 도 "불러오는 중…" 도 없다.
        rule.settleUntil { listOf("더 보기", "불러오는 중…").none { runCatching { list.performScrollToNode(hasText(it)) }.isSuccess } }
    }

    @Test
    fun myActivityShowsThePlanAndStatsAndEditsPersonalActivitiesWithinTheLimit() {
        // A Navigator preset to MINE opens that section directly, with no link involved.
        rule.setContent { ActivityScreen(model, Navigator().apply { activitySection = ActivitySection.MINE }) {} }
        rule.waitForText("매일 · 종일", timeoutMillis = FIRST_LOAD)
        rule.waitForText("30일 성공 17 · 실패 2 · 연속 2일")
        // The leading space is part of the label. The counter reads used/limit, and the limit of 2
        // comes from the personalMax edit to the seed.
        rule.onNodeWithText(" 활동 추가 (1/2)").performClick()
        rule.waitForText("활동 추가")
        // The first editable field on the form is taken to be the title.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("스트레칭 10분")
        rule.onNodeWithText("저장").performClick()
        rule.waitForText("스트레칭 10분")
        // At 2/2 the add button is disabled, so the limit holds in the UI as well.
        rule.onNodeWithText(" 활동 추가 (2/2)").assertIsNotEnabled()

        rule.onNodeWithText("스트레칭 10분").performClick()
        rule.waitForText("활동 고치기")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("스트레칭 20분")
        rule.onNodeWithText("저장").performClick()
        rule.waitForText("스트레칭 20분")

        // onLast picks the delete icon of the newest item. The following click on text 삭제 confirms
        // it in the dialog.
        rule.onAllNodesWithContentDescription("삭제").onLast().performClick()
        rule.onNodeWithText("삭제").performClick()
        // The test first waits for the edited title to disappear, then for the counter to drop
        // back to 1/2.
        rule.settleUntil { !rule.hasText("스트레칭 20분") }
        rule.waitForText(" 활동 추가 (1/2)")

        // 다른 곳에서 바뀐 것은 툴바의 새로고침으로 다시 불러온다.
        runBlocking { model.activity.savePersonal(null, "물 2리터", null, null, false) }
        // The personal activity was saved through the model behind the screen's back, so it shows
        // up only after the toolbar's refresh button reloads the data.
        rule.onNodeWithContentDescription("새로고침").performClick()
        rule.waitForText("물 2리터")
    }
}

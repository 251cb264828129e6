/*
 * Tests the today list in TodayActivity: preparing activities when none were issued, the status
 * filters, the excuse dialog, and how subscription states hide actions. Every model comes from
 * member, which records its stub in stubs so the After method stops them all.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText

class TodayActivityTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A single test may start several stubs, and all of them are stopped after it.
     */
    private val stubs = mutableListOf<RunningStub>()

    @After
    fun stop() = stubs.forEach { it.stop() }

    /**
     * user defaults to member1, and edits go straight to seededStub. The stub is registered before
     * login, so it is still stopped if login throws.
     */
    private fun member(user: String = "member1", vararg edits: Pair<String, String>) =
        seededStub(*edits).also { stubs += it }.model().also { runBlocking { it.login(user, PASSWORD) } }

    @Test
    fun preparesTodaysActivitiesAndFiltersThem() {
        val model = member()
        rule.setContent { TodayActivity(model, 0) {} }
        rule.waitForText("오늘 발행된 활동이 없습니다.", timeoutMillis = FIRST_LOAD)
        // With no records issued, 내 활동 불러오기 creates today's. The list and the count of required
        // activities then appear, starting at 필수 0 / 2 인정.
        rule.onNodeWithText("내 활동 불러오기").performClick()
        rule.waitForText("영어 단어 10개 외우기")
        rule.waitForText("필수 0 / 2 인정")
        // The 끝남 filter hides the unfinished activity, and 할 일 brings it back.
        rule.onNodeWithText("끝남").performClick()
        rule.settleUntil { !rule.hasText("영어 단어 10개 외우기") }
        rule.onNodeWithText("할 일").performClick()
        rule.waitForText("영어 단어 10개 외우기")
    }

    @Test
    fun excuseDialogSubmitsAndTheStatusChanges() {
        val model = member("member1", TODAY_WALK)
        rule.setContent { TodayActivity(model, 0) {} }
        rule.waitForText("아침 걷기 30분", timeoutMillis = FIRST_LOAD)
        // The excuse path turns the record into EXCUSE_SUBMITTED. This is shown on screen and
        // confirmed through model.activity.today().
        rule.onNodeWithText("불참 사유").performClick()
        rule.waitForText("사유 내기")
        rule.onNode(hasSetTextAction()).performTextInput("병원 검사가 있었어요.")
        rule.onNodeWithText("사유 내기").performClick()
        rule.waitForText("사유 검토 대기")
        rule.waitForText("낸 사유: 병원 검사가 있었어요.")
        assertEquals("EXCUSE_SUBMITTED", runBlocking { model.activity.today() }.single().status)
    }

    /** PENDING, PAUSED and no subscription each show their notice, and no record offers proof or excuse. */
    @Test
    fun subscriptionNoticesShowAndActionsStayHidden() {
        // Three models: member1 with a PENDING subscription, member1 with a PAUSED one, and
        // newbie. Only the first two get the walk record.
        val models = listOf("PENDING", "PAUSED").map { member("member1", TODAY_WALK, member1Subscription(it)) } + member("newbie")
        var model by mutableStateOf(models[0])
        // key(model) rebuilds the screen from scratch whenever the model changes, so nothing
        // carries over from the previous account.
        rule.setContent { key(model) { TodayActivity(model, 0) {} } }
        for ((i, notice) in listOf("구독이 이용 준비 중이에요", "구독이 일시정지 중이에요", "이용 중인 구독이 없습니다").withIndex()) {
            model = models[i]
            rule.waitForText(notice, substring = true, timeoutMillis = FIRST_LOAD)
            // Only the first two models have a record to wait for, so newbie's list is not
            // awaited.
            if (i < 2) rule.waitForText("아침 걷기 30분")
            // In none of the three states are proof, excuse or preparation offered.
            assertFalse(rule.hasText("인증하기") || rule.hasText("불참 사유") || rule.hasText("내 활동 불러오기"))
        }
    }
}

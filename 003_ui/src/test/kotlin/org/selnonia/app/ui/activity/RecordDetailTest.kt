/*
 * Tests RecordDetailScreen in three areas: opening it from the today list through a Route,
 * deleting one's own proof, and toggling consent to publish an approved record as a review. Each
 * outcome is checked both on screen and by reading it back through model.activity.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.main.Route
import org.selnonia.app.ui.model
import org.selnonia.app.ui.waitForText

class RecordDetailTest {
    @get:Rule
    val rule = createComposeRule()

    private val stub = seededStub(TODAY_WALK)
    private val model = stub.model().also { runBlocking { it.login("member1", PASSWORD) } }

    @After
    fun stop() = stub.stop()

    @Test
    fun detailOpensFromTheRecordAndDeletingMyProofReloadsIt() {
        // Proof is submitted through the model before composing, so the list opens at the
        // review-pending state with exactly one proof.
        val record = runBlocking { model.activity.today().single().also { model.activity.submitProof(it.id, "공원을 걸었어요.", emptyList()) } }
        // The route state switches the composition between the list and the detail, and the
        // detail's back callback clears it.
        var route by mutableStateOf<Route?>(null)
        rule.setContent {
            when (val r = route) {
                is Route.RecordDetail -> RecordDetailScreen(model, r.id) { route = null }
                else -> TodayActivity(model, 0) { route = it }
            }
        }
        rule.waitForText("검토 대기", timeoutMillis = FIRST_LOAD)
        // Clicking 상세 must set the route to this record's detail, which is asserted before the
        // detail even loads.
        rule.onNodeWithText("상세").performClick()
        assertEquals(Route.RecordDetail(record.id), route)
        rule.waitForText("공원을 걸었어요.")
        rule.waitForText("나 · 검토 대기")
        // The 1 / 1회 count reflects the single proof sent above.
        rule.waitForText("1 / 1회")
        rule.onNodeWithText("삭제").performClick()
        rule.waitForText("이 인증을 삭제할까요?")
        // The dialog's button is the last node with the text 삭제, after the one on the screen
        // behind it.
        rule.onAllNodesWithText("삭제").onLast().performClick()
        rule.waitForText("아직 낸 인증이 없습니다.")
        rule.waitForText("나 · 제출 전")
        // Deleting the only proof returns the record to PENDING on the server as well.
        assertEquals("PENDING", runBlocking { model.activity.detail(record.id) }.status)
    }

    @Test
    fun reviewConsentTurnsOnAndAsksBeforeTurningOff() {
        // Takes the first APPROVED 하루 회고 쓰기 record from history(null, null, 1, 30). first throws,
        // failing the test, if there is none.
        val approved = runBlocking { model.activity.history(null, null, 1, 30) }.list
            .first { it.status == "APPROVED" && it.activityTitle == "하루 회고 쓰기" }
        // Reads consent from the server on every call. The !! fails the test when no consent entry
        // comes back.
        fun consented() = runBlocking { model.activity.reviewConsent(approved.id)!!.consented }
        rule.setContent { RecordDetailScreen(model, approved.id) {} }
        rule.waitForText("후기로 공개해도 좋아요", timeoutMillis = FIRST_LOAD)
        // The screen is expected to hold exactly one toggleable node.
        val toggle = rule.onNode(isToggleable())
        toggle.assertIsOff().performClick()
        // Turning consent on asks nothing, and the server value flips within 5 s.
        rule.waitUntil(5_000) { consented() }
        toggle.assertIsOn().performClick()
        // Turning it off asks first. Choosing 남겨 둘래요 keeps consent on, both on screen and on the
        // server.
        rule.onNodeWithText("남겨 둘래요").performClick()
        toggle.assertIsOn()
        assertTrue(consented())
        toggle.performClick()
        // Confirming with 그래도 거둘래요 withdraws the consent.
        rule.onNodeWithText("그래도 거둘래요").performClick()
        rule.waitUntil(5_000) { !consented() }
        toggle.assertIsOff()
        assertFalse(consented())
    }
}

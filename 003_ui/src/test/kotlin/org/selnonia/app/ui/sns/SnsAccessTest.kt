/*
 * Checks the SNS screen's access rules against a stub started from the seed: a member without a
 * profile is led through onboarding, where the handle is checked as it is typed; an account whose
 * sns capabilities set basic to false sees only the can't-use state; and a suspended member gets a
 * feed they can only read. Each test starts its own stub and assigns it to the lateinit field
 * before anything else, because stop() reads that field after every test.
 */
package org.selnonia.app.ui.sns

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Job 1: capabilities, the can't-use state, onboarding with the handle rule, and a suspension. */
class SnsAccessTest {
    @get:Rule
    val rule = createComposeRule()
    private lateinit var stub: RunningStub

    @After
    fun stop() = stub.stop()

    @Test
    fun withoutAProfileOnboardingChecksTheHandleThenSavesAndOpensTheFeed() {
        stub = startStub()
        val model = stub.member("newbie")
        rule.showSns(model)
        rule.see("첫 프로필 만들기", timeoutMillis = FIRST)
        // The first field with a set-text action is the handle; the next one down takes the name.
        val handle = rule.onAllNodes(hasSetTextAction())[0]
        // Two characters break the 4 to 15 length rule, so the format message shows.
        handle.performTextInput("ab")
        rule.see("영문 소문자·숫자·밑줄로 4~15자여야 해요.")
        // member1's handle: the stand-in says it is taken, and saving stays off.
        handle.performTextReplacement("haneul")
        rule.see("이미 쓰고 있는 핸들이에요.")
        // The name is filled here so that only the taken handle keeps the create button off.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("박새봄")
        rule.onNodeWithText("프로필 만들기").assertIsNotEnabled()
        // Capitals are lowered as typed.
        handle.performTextReplacement("Saebom_P")
        rule.see("쓸 수 있어요.")
        rule.onNodeWithText("프로필 만들기").assertIsEnabled().performClick()
        // Saving opens the feed, which is still empty for this new member.
        rule.see("아직 볼 글이 없어요")
        assertEquals("saebom_p", runBlocking { model.sns.myProfile() }?.handle)
    }

    @Test
    fun anAccountWithoutBasicGetsTheCantUseState() {
        // Only newbie's seeded sns object changes, with basic set to false and every other key
        // left as seeded.
        stub = startSnsStub(sns = mapOf("newbie" to buildJsonObject { put("basic", JsonPrimitive(false)) }))
        rule.showSns(stub.member("newbie"))
        rule.see("SNS를 쓸 수 없는 계정이에요", timeoutMillis = FIRST)
        // newbie has no profile either, yet the onboarding title must not show.
        assertFalse(rule.hasText("첫 프로필 만들기"))
    }

    @Test
    fun aSuspensionLeavesTheFeedReadOnly() {
        stub = startSnsStub(sns = mapOf("member1" to buildJsonObject { put("suspendedUntil", JsonPrimitive("2030-01-01T09:00:00")) }))
        rule.showSns(stub.member("member1"))
        rule.see("이용 제한 중이에요(2030.01.01 09:00까지). 읽기만 할 수 있어요.", timeoutMillis = FIRST)
        rule.see("TTC SNS에 오신 걸 환영해요", substring = true)
        // Write is the one label-less button that is off, and no repost button is on.
        assertEquals(1, rule.onAllNodes(iconOnly and isNotEnabled()).fetchSemanticsNodes().size)
        assertTrue(rule.onAllNodes(hasContentDescription("재게시", substring = true) and isEnabled()).fetchSemanticsNodes().isEmpty())
    }
}

/*
 * Checks a member's profile, opened by clicking an author's name in the feed. The tests cover the
 * posts shown there, mute and unmute, block and unblock, reporting the account, and that a
 * member's own profile has no account actions. openAuthor and accept are used in turn: a profile
 * action opens a dialog or a result message, and accept waits for that message and dismisses it
 * before the next step. The stub and member1 model are built per test instance and stopped
 * afterwards.
 */
package org.selnonia.app.ui.sns

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText as shows
import kotlin.test.assertFalse

/** Job 5: a member's profile, opened from a post's author, with its posts and the account actions. */
class SnsProfileTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()
    private val model = stub.member("member1")

    @After
    fun stop() = stub.stop()

    /** The feed, then the profile of the first post's author named [name]. */
    private fun openAuthor(name: String) {
        rule.showSns(model)
        rule.see("TTC SNS에 오신 걸 환영해요", substring = true, timeoutMillis = FIRST)
        rule.onAllNodes(hasText(name), useUnmergedTree = true).onFirst().performClick()
    }

    /**
     * Waits for the result message, then closes it with the dialog's confirm button.
     */
    private fun accept(message: String) {
        rule.see(message)
        rule.confirm("확인")
    }

    @Test
    fun anAuthorsProfileShowsTheirPostsAndMutingKeepsThemThere() {
        openAuthor("이바다")
        rule.see("물 마시기 전도사")
        rule.see("아침 해가 예뻤어요", substring = true)
        rule.onNodeWithText("글 안 보기").performClick()
        accept("뮤트했어요. 이 회원의 글이 내 피드에 보이지 않아요.")
        rule.see("뮤트 풀기")
        // Muting hides the author's posts from the feed, but not from their own profile.
        rule.see("아침 해가 예뻤어요", substring = true)
        rule.onNodeWithText("뮤트 풀기").performClick()
        accept("뮤트를 풀었어요.")
        rule.see("글 안 보기")
    }

    @Test
    fun blocksUnblocksAndReportsTheAccount() {
        openAuthor("이바다")
        rule.see("아침 해가 예뻤어요", substring = true)
        rule.onNodeWithText("차단하기").performClick()
        rule.see("이바다님을 차단할까요?")
        // This confirms the dialog's button; the profile button has the same label.
        rule.confirm("차단하기")
        accept("차단했어요.")
        rule.see("차단 풀기")
        // While blocked, the profile lists no posts.
        rule.see("아직 글이 없어요")
        rule.onNodeWithText("차단 풀기").performClick()
        accept("차단을 풀었어요.")
        rule.see("아침 해가 예뻤어요", substring = true)
        rule.onNodeWithText("신고하기").performClick()
        rule.see("회원 신고하기")
        rule.onNodeWithText("개인정보 노출").performClick()
        rule.confirm("신고하기")
        rule.see("신고를 접수했어요. 운영진이 확인할게요.")
    }

    @Test
    fun myOwnProfileOffersNoAccountActions() {
        rule.showSns(model)
        rule.scrollTo("오늘 공원 한 바퀴")
        // 김하늘 is member1, so this opens the member's own profile.
        rule.onAllNodes(hasText("김하늘"), useUnmergedTree = true).onFirst().performClick()
        rule.see("아침 걷기 30일 도전 중")
        assertFalse(rule.shows("글 안 보기") || rule.shows("신고하기"))
    }
}

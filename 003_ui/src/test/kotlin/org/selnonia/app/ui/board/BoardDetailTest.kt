/*
 * Drives BoardDetailScreen through the Compose test rule against a fresh server from startStub,
 * logged in as member1, and checks both what the screen shows and what it sends. Each test sets
 * the content once with show, then alternates clicks and typing with the waiting helpers see,
 * waitFor and waitForNo. Some tests read the server back through a model to confirm the state
 * behind the screen. Comments by member2 are written through member2's own model before the screen
 * opens, so the first load already holds them.
 */
package org.selnonia.app.ui.board

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.board.BoardApi
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** BoardDetailScreen: reading a post, its comments, reports and blocks. */
class BoardDetailTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit 4 builds one instance per test method, so every test gets its own server and its own
     * copy of the seed, and stop shuts that server down afterwards.
     */
    private val stub = startStub()
    /**
     * Logged in with the profile loaded at construction, before any content is set, so every
     * screen here acts as member1 from its first load.
     */
    private val model = stub.member("member1")

    @After
    fun stop() = stub.stop()

    /**
     * The rule accepts content only once per test, so each test shows exactly one post; onBack
     * does nothing because no test leaves the screen.
     */
    private fun show(category: String, id: Long) = rule.setContent { BoardDetailScreen(model, category, id, onBack = {}) }

    /** member2 (이바다), the author of post 4, comments on it too. */
    private fun authorComments() = runBlocking { stub.member("member2").boards.addComment("free", 4, "컵은 투명한 게 좋아요.") }

    /**
     * Replacing rather than appending keeps a draft left in the field from joining the new text;
     * onNode fails unless exactly one node has a set-text action.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("보내기").performClick()
    }

    @Test
    fun showsThePostWithItsContentFilesAndCountsAndTogglesLikeAndScrap() {
        show("notice", 1)
        rule.see("TTC 연습 서버에 오신 걸 환영해요")
        rule.see("TTC 운영팀 ·", substring = true)
        rule.see("조회 43", substring = true)
        rule.see("글과 댓글은 서버를 다시 켜면 처음으로 돌아가요.", substring = true)
        rule.see(hasContentDescription("안내 그림"))
        rule.see(hasContentDescription("사진"))
        rule.see("잘 부탁드려요.")
        rule.see("댓글 1")
        // member1 already likes this post.
        rule.see("좋아요 2", substring = true)
        // member1's existing like is taken back, so the count falls from 2 to 1 rather than
        // rising.
        rule.onNodeWithText("좋아요 2", substring = true).performClick()
        rule.see("좋아요 1", substring = true)
        rule.onNodeWithText("스크랩", substring = true).performClick()
        rule.see("스크랩함", substring = true)
    }

    @Test
    fun tellsAMissingReadPermission() {
        // The subject of post 6 must not render next to the refusal, which the assertion below
        // checks.
        show("staff", 6)
        rule.waitFor("이 게시판을 읽을 권한이 없습니다")
        assertFalse(rule.hasText("운영 메모: 이번 달 점검"))
    }

    @Test
    fun tellsAMissingPost() {
        // Id 999 asks for a post the seed does not hold.
        show("free", 999)
        rule.waitFor("게시글을 찾을 수 없어요.")
    }

    @Test
    fun writesACommentAndAReplyAndDeletesMyComment() {
        show("free", 3)
        rule.see("저도 같이 걸을래요!")
        rule.see("댓글 2")
        send("저도 갈게요")
        rule.see("저도 갈게요")
        rule.see("댓글 3")

        // Reply to the first root comment (이바다's).
        rule.clickFor("답글", "저도 같이 걸을래요!")
        // The reply banner names the comment's author; the assertion below checks it disappears
        // once the reply is sent.
        rule.waitFor("이바다님에게 답글")
        send("몇 시에 만나요?")
        rule.see("몇 시에 만나요?")
        rule.see("댓글 4")
        assertFalse(rule.hasText("이바다님에게 답글"))
        // The reply is read back from the server, not the screen: it lands under the first root
        // comment, after that comment's existing reply.
        val roots = runBlocking { model.boards.comments("free", 3).list }
        assertEquals(listOf("좋아요, 내일 아침에 봬요.", "몇 시에 만나요?"), roots.first().replies.map { it.content })

        rule.see("저도 갈게요")
        // clickFor takes the nearest delete button above the text, which is the one in member1's
        // own comment row.
        rule.clickFor("삭제", "저도 갈게요")
        rule.waitFor("댓글을 삭제할까요?")
        // Limited to dialogs and popups, so the row's delete button is not clicked a second time.
        rule.clickInDialog("삭제")
        rule.waitForNo("저도 갈게요")
        // One comment gone takes the count from 4 back to 3.
        rule.see("댓글 3")

        // The field takes at most COMMENT_MAX characters.
        rule.onNode(hasSetTextAction()).performTextInput("가".repeat(BoardApi.COMMENT_MAX + 1))
        // The counter stops at COMMENT_MAX of COMMENT_MAX: the extra character is dropped, not
        // shown.
        rule.waitFor("${BoardApi.COMMENT_MAX}/${BoardApi.COMMENT_MAX}")
    }

    @Test
    fun aRefusedCommentKeepsTheDraftAndShowsWhy() {
        show("notice", 2)
        rule.see("이번 주 활동 안내")
        send("공지에 댓글")
        rule.waitFor("이 게시판에는 댓글을 쓸 수 없어요.")
        rule.clickInDialog("확인")
        // After the refusal is dismissed the draft is still in the field and the count stays 0, so
        // the failed send neither cleared the text nor added a comment.
        rule.waitFor("공지에 댓글")
        rule.see("댓글 0")
    }

    @Test
    fun reportsAPostAndAComment() {
        // Runs before show so the comment and its row menu are there on the first load.
        authorComments()
        show("free", 4)
        rule.see("컵은 투명한 게 좋아요.")
        rule.onNodeWithContentDescription("글 메뉴").performClick()
        rule.clickInDialog("신고하기")
        rule.waitFor("게시글 신고하기")
        rule.onNodeWithText("스팸·광고").performClick()
        rule.clickInDialog("신고하기")
        rule.waitFor("신고를 접수했어요. 운영진이 확인할게요.")
        rule.clickInDialog("확인")
        // The same post a second time: the server's refusal shows in the dialog.
        rule.onNodeWithContentDescription("글 메뉴").performClick()
        rule.clickInDialog("신고하기")
        rule.onNodeWithText("스팸·광고").performClick()
        rule.clickInDialog("신고하기")
        // The server refuses a second report of the same target, and the message shows inside the
        // still-open dialog, so cancel is needed to close it.
        rule.waitFor("이미 신고한 대상이에요.")
        rule.clickInDialog("취소")

        // The first unlabelled clickable is the overflow button of member2's comment added above.
        rule.clickCommentMenu()
        rule.clickInDialog("신고하기")
        rule.waitFor("댓글 신고하기")
        rule.onNodeWithText("욕설·괴롭힘·혐오").performClick()
        rule.clickInDialog("신고하기")
        rule.waitFor("신고를 접수했어요. 운영진이 확인할게요.")
    }

    @Test
    fun blockingAnAuthorHidesTheirPostAndCommentsUntilUnblocked() {
        authorComments()
        show("free", 4)
        rule.see("컵은 투명한 게 좋아요.")
        rule.clickCommentMenu()
        rule.clickInDialog("차단하기")
        rule.waitFor("이바다님을 차단할까요?")
        rule.clickInDialog("차단하기")
        rule.waitFor("차단했어요.")
        rule.clickInDialog("확인")
        // The post body and member2's comment become placeholders while member1's own comment
        // stays.
        rule.see("차단한 회원의 글입니다.")
        assertFalse(rule.hasText("자기 전에 물컵을", substring = true))
        rule.see("차단한 회원의 댓글입니다.")
        // waitForNo because the comment list can update after the post has changed.
        rule.waitForNo("컵은 투명한 게 좋아요.")
        // My own comment stays.
        rule.see("좋은 팁 고마워요.")

        rule.see("차단 해제")
        // Unblocking restores both the post body and the comment without reopening the screen.
        rule.onNodeWithText("차단 해제").performClick()
        rule.waitFor("이바다님 차단을 풀었어요.")
        rule.clickInDialog("확인")
        rule.see("자기 전에 물컵을", substring = true)
        rule.see("컵은 투명한 게 좋아요.")
    }
}

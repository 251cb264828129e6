/*
 * Checks a post's thread view and its ⋯ menu on a seed with 21 extra replies to post 404. A post
 * is opened either by clicking a feed row or by setting the model's pendingLink before showSns.
 * The tests cover ancestors and replies, the view count, reply paging by cursor, writing and
 * deleting a reply and the post, and reporting, muting or blocking through the menu. They also
 * check that a staff author cannot be blocked and that a muted or blocked author leaves the feed.
 */
package org.selnonia.app.ui.sns

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.shared.sns.SnsFeed
import org.selnonia.app.ui.hasText as shows
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Job 4 (a post and its thread) and job 6 (the ⋯ menu of a post). */
class SnsThreadTest {
    @get:Rule
    val rule = createComposeRule()

    /** The seed plus 21 replies of member2 to the staff's welcome post (404). */
    private val stub = startSnsStub(
        posts = (0..20).map { k ->
            buildJsonObject {
                put("id", 500 + k); put("authorId", 2); put("type", "REPLY"); put("content", "이어진 답 $k")
                put("replyToPostId", 404); put("rootPostId", 404); put("createdAt", "-5d 10:00")
            }
        },
    )
    private val model = stub.member("member1")

    @After
    fun stop() = stub.stop()

    /**
     * pendingLink is set before showSns so that the screen opens on that post.
     */
    private fun openLink(id: Long) {
        model.pendingLink = AppLink.fromUrl("https://linkhub.example/sns/post/$id")
        rule.showSns(model)
    }

    /** Clicks the card that shows [text] where its text is (a photo in the middle would open the photo). */
    private fun openRow(text: String) {
        rule.scrollTo(text)
        rule.onNode(hasText(text, substring = true), useUnmergedTree = true).performClick()
    }

    @Test
    fun aFeedRowOpensThePostWithItsAncestorsAndRepliesAndMarksItViewed() {
        rule.showSns(model)
        rule.see("TTC SNS에 오신 걸 환영해요", substring = true, timeoutMillis = FIRST)
        openRow("오늘 공원 한 바퀴")
        rule.see("답글 1")
        openRow("멋져요! 저도 내일 갈게요")
        rule.see("같이 가요!")
        rule.see("오늘 공원 한 바퀴", substring = true)
        // look keeps fetching thread 402 until its view count reaches 5, which shows the view was
        // recorded.
        rule.look { runBlocking { model.sns.thread(402).post!!.viewCount } == 5L }
    }

    @Test
    fun aLinkOpensAPostWhoseRepliesPageByCursorAndAStaffAuthorCannotBeBlocked() {
        openLink(404)
        rule.see("답글 21", timeoutMillis = FIRST)
        rule.scrollTo("답글 더 보기")
        // The last reply is not there before more are loaded.
        assertFalse(rule.shows("이어진 답 20"))
        rule.onNodeWithText("답글 더 보기").performClick()
        rule.scrollTo("이어진 답 20")
        // The button goes away once the last page has loaded.
        rule.look { !rule.shows("답글 더 보기") }
        rule.scrollTo("TTC SNS에 오신 걸 환영해요")
        rule.onNode(hasContentDescription("글 메뉴") and inRow("TTC SNS에")).performClick()
        rule.see("이 회원 글 안 보기")
        // The author of post 404 is staff: mute is offered but block is not.
        assertFalse(rule.shows("차단하기"))
    }

    @Test
    fun repliesThenDeletesTheReplyAndThenThePost() {
        openLink(401)
        rule.see("답글 1", timeoutMillis = FIRST)
        rule.onNodeWithContentDescription("답글 쓰기").performClick()
        rule.see("김하늘님에게 답글")
        rule.onNode(hasSetTextAction()).performTextInput("저도 갈래요")
        rule.onNodeWithText("올리기").performClick()
        // The reply count goes from 1 to 2.
        rule.see("답글 2")
        rule.scrollTo("저도 갈래요")
        // The reply's own delete button ends the list; deleting a reply stays on the thread.
        rule.scrollToEnd()
        rule.onAllNodesWithText("삭제").onLast().performClick()
        rule.see("답글 1")
        assertFalse(rule.shows("저도 갈래요"))
        rule.scrollTo("오늘 공원 한 바퀴")
        // The first delete button belongs to the post itself; unlike a reply's, it asks for
        // confirmation first.
        rule.onAllNodesWithText("삭제")[0].performClick()
        rule.see("이 글을 지울까요?")
        rule.confirm("지우기")
        // Deleting the post goes back to the feed.
        rule.see("팔로잉")
        // The home feed from the model no longer holds post 401.
        assertTrue(runBlocking { model.sns.feed(SnsFeed.HOME) }.items.none { it.id == 401L })
    }

    @Test
    fun theMenuReportsThePostAndMutesOrBlocksItsAuthorOutOfTheFeed() {
        // Waits for member2's reply in thread 402, then picks a menu item.
        fun menu(item: String) {
            rule.see("멋져요! 저도 내일 갈게요", substring = true, timeoutMillis = FIRST)
            rule.onNodeWithContentDescription("글 메뉴").performClick()
            rule.onNodeWithText(item).performClick()
        }
        fun backToTheFeedWithoutMember2() {
            rule.onNodeWithContentDescription("뒤로").performClick()
            rule.see("TTC SNS에 오신 걸 환영해요", substring = true)
            // Neither member2's post nor member1's repost of it is left.
            assertFalse(rule.shows("아침 해가 예뻤어요", substring = true))
        }
        openLink(402)
        menu("신고하기")
        rule.onNodeWithText("욕설·괴롭힘·혐오").performClick()
        rule.confirm("신고하기")
        rule.see("신고를 접수했어요. 운영진이 확인할게요.")
        rule.confirm("확인")
        menu("이 회원 글 안 보기")
        rule.see("뮤트했어요. 이 회원의 글이 내 피드에 보이지 않아요.")
        rule.confirm("확인")
        backToTheFeedWithoutMember2()
        // Unmuting through the model lets the block step start from an unmuted author.
        runBlocking { model.sns.unmute(2) }
        // Setting the pending link again brings post 402 back for the next menu call.
        model.pendingLink = AppLink.fromUrl("https://linkhub.example/sns/post/402")
        menu("차단하기")
        rule.confirm("차단하기")
        rule.see("차단했어요.")
        rule.confirm("확인")
        // Once its author is blocked, the thread says the post can't be found.
        rule.see("글을 찾을 수 없어요")
        backToTheFeedWithoutMember2()
    }
}

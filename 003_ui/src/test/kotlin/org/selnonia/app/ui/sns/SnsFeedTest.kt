/*
 * Checks the SNS feed against a seed extended with a hidden post, member1's repost of it and 25
 * older posts: rows for reposts and posts under review, like and unlike, the switch to the latest
 * feed, reposting and reporting, cursor paging, and a like that fails. The stub sits behind a lazy
 * value, so it starts only when a test touches stub or model. The SnsPost test touches neither,
 * and stop() starts nothing because it checks isInitialized first.
 */
package org.selnonia.app.ui.sns

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.sns.SnsFeed
import org.selnonia.app.shared.sns.SnsPost
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Job 2: the feed (home and latest), its rows, paging, like, repost and report. */
class SnsFeedTest {
    @get:Rule
    val rule = createComposeRule()

    /** The seed plus a post under report review (407) that member1 re-posted (408), and 25 older posts of member1. */
    private val started = lazy {
        startSnsStub(
            posts = listOf(
                buildJsonObject { put("id", 407); put("authorId", 2); put("content", "검토 중인 글"); put("hidden", true); put("createdAt", "-1d 09:00") },
                buildJsonObject { put("id", 408); put("authorId", 1); put("type", "REPOST"); put("repostOfId", 407); put("createdAt", "-1d 10:00") },
            ) + (0..24).map { k ->
                buildJsonObject { put("id", 100 + k); put("authorId", 1); put("content", "오래된 글 $k"); put("createdAt", "-10d 08:00") }
            },
        )
    }
    private val stub by started
    private val model by lazy { stub.member("member1") }

    @After
    fun stop() {
        if (started.isInitialized()) stub.stop()
    }

    @Test
    fun showsRepostAndHiddenRowsTogglesALikeAndSwitchesToLatest() {
        val nav = rule.showSns(model)
        rule.see("(신고 검토로 숨김)", timeoutMillis = FIRST)
        // Two cards carry member1's repost banner: post 408 and the seeded repost of the sunrise
        // post.
        assertEquals(2, rule.onAllNodesWithText("김하늘님이 재게시했어요").fetchSemanticsNodes().size)
        // A row under review keeps member1's own like state, not liked here, with its like button off.
        rule.onNode(hasContentDescription("좋아요") and inRow("(신고 검토로 숨김)")).assertIsNotEnabled()
        // Unliking through member1's repost keeps the repost's card, beside the row of the post itself.
        val repostOfSunrise = inRow("김하늘님이 재게시했어요") and inRow("아침 해가 예뻤어요")
        rule.onNode(hasContentDescription("좋아요 취소") and repostOfSunrise).performClick()
        // Exactly one plain like button left in that card shows that the unlike landed there.
        rule.look { rule.onAllNodes(hasContentDescription("좋아요") and repostOfSunrise).fetchSemanticsNodes().size == 1 }
        rule.scrollTo("TTC SNS에 오신 걸 환영해요")
        rule.onNode(hasContentDescription("좋아요 취소") and inRow("TTC SNS에")).performClick()
        rule.look { rule.onAllNodes(hasContentDescription("좋아요") and inRow("TTC SNS에")).fetchSemanticsNodes().size == 1 }
        // The welcome post's merged card now shows a like count of 1.
        rule.onNode(hasText("TTC SNS에", substring = true) and hasText("1")).assertExists()
        // The list goes back to index 0 so that the feed switch can be reached.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNodeWithText("최신").performClick()
        // The navigator returned by showSns records which feed is chosen.
        rule.look { nav.snsFeed == SnsFeed.LATEST }
        // The post under review shows in the latest feed as well.
        rule.see("(신고 검토로 숨김)")
    }

    @Test
    fun repostsAndReportsAPostFromItsRow() {
        rule.showSns(model)
        rule.scrollTo("TTC SNS에 오신 걸 환영해요")
        rule.onNode(hasContentDescription("재게시") and inRow("TTC SNS에")).performClick()
        // The feed reloads with member1's repost of it on top.
        val repostRow = hasText("TTC SNS에", substring = true) and hasText("김하늘님이 재게시했어요")
        rule.look {
            // The list may be rebuilding, so a failed scroll is ignored; each try returns to the
            // top, where the new repost lands.
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0) }
            rule.onAllNodes(repostRow).fetchSemanticsNodes().isNotEmpty()
        }
        // Pressing it again takes the repost back.
        rule.onNode(hasContentDescription("재게시 취소") and inRow("김하늘님이 재게시했어요") and inRow("TTC SNS에")).performClick()
        rule.look { rule.onAllNodes(repostRow).fetchSemanticsNodes().isEmpty() }
        rule.scrollTo("TTC SNS에 오신 걸 환영해요")
        rule.onNode(hasContentDescription("신고하기") and inRow("TTC SNS에")).performClick()
        rule.see("글 신고하기")
        // A reason has to be picked before the dialog's report button is confirmed.
        rule.onNodeWithText("스팸·광고").performClick()
        rule.confirm("신고하기")
        rule.see("신고를 접수했어요. 운영진이 확인할게요.")
    }

    @Test
    fun pagesOlderPostsByCursor() {
        rule.showSns(model)
        rule.see("(신고 검토로 숨김)", timeoutMillis = FIRST)
        // 30 rows: the first page of 20 ends at "오래된 글 10"; the rest come with its cursor.
        rule.scrollTo("오래된 글 0")
        // A count of exactly one means the second page neither repeated nor lost a row at the page
        // boundary.
        assertEquals(1, rule.onAllNodesWithText("오래된 글 0").fetchSemanticsNodes().size)
    }

    @Test
    fun aLikeThatFailsLeavesTheRowAsItWasAndSaysWhy() {
        rule.showSns(model)
        rule.scrollTo("아침 해가 예뻤어요")
        // member2 deletes post 403 without the UI knowing, so the unlike sent next fails.
        runBlocking { stub.member("member2").sns.delete(403) }
        rule.onAllNodes(hasContentDescription("좋아요 취소") and inRow("아침 해가 예뻤어요")).onFirst().performClick()
        // The failure message shows in the list.
        rule.scrollTo("게시물을 찾을 수 없어요.")
        // The unlike button and the count of 2 are still there, so the row was not changed after
        // the failure.
        rule.onAllNodes(hasContentDescription("좋아요 취소") and inRow("아침 해가 예뻤어요")).onFirst().assertExists()
        rule.onAllNodes(hasText("아침 해가 예뻤어요", substring = true) and hasText("2")).onFirst().assertExists()
    }

    @Test
    fun aRepostShowsItsOriginalOnlyWhenItHasOne() {
        // SnsPost is checked alone, with no stub or UI.
        val original = SnsPost(id = 1, type = SnsPost.POST)
        val repost = SnsPost(id = 2, type = SnsPost.REPOST, repostOf = original)
        assertTrue(repost.isRepost)
        // shown gives back the original only for a REPOST that carries one.
        assertSame(original, repost.shown)
        // A REPOST without its original, or a POST that carries one, is drawn as itself.
        val bare = SnsPost(id = 3, type = SnsPost.REPOST)
        val post = SnsPost(id = 4, type = SnsPost.POST, repostOf = original)
        assertFalse(bare.isRepost || post.isRepost)
        assertSame(bare, bare.shown)
        assertSame(post, post.shown)
    }
}

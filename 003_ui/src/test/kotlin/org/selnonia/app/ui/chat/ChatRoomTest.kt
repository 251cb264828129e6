/*
 * Runs a chat room screen for member1 against a server from startStub while member2 acts through a
 * second model; both sockets are connected before any test starts. member2's actions go through
 * its chat API or through push, which sends raw socket events, and the screen's reaction is
 * awaited with waitForText or settleUntil. Server state such as the newest message and member1's
 * read mark is read back through member2's model, so the tests check what reached the server, not
 * only what is drawn. socketLog records the events a model receives, proving that a typing signal
 * went out or that no notification arrived.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.media.TestMedia
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A chat room (ChatRoomLoader → ChatRoomScreen) of member1, with member2 on the other end through its own model. */
class ChatRoomTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()
    /**
     * chatMember returns only after this account's socket accepts a delivery, so early live events
     * are not lost.
     */
    private val me = stub.chatMember("member1")
    private val other = stub.chatMember("member2")

    @After
    fun stop() = stub.stop()

    /**
     * Room 1 with a callback that does nothing.
     */
    private fun open() = rule.setContent { ChatRoomLoader(me, 1) {} }

    /**
     * The newest message of the returned page, as member2's model reads it from the server.
     */
    private fun lastOnServer() = runBlocking { other.chat.messages(1) }.messages.last()

    /** How far member1 has read room 1, as the server knows it. */
    private fun myReadMark() = runBlocking { other.chat.room(1) }!!.participants.first { it.accountId == 1L }.lastReadMessageId

    /**
     * Expects the report dialog to be open already; it picks the reason by its label and confirms.
     */
    private fun report(reason: ReportReason) {
        rule.onNodeWithText(reason.label).performClick()
        rule.onNodeWithText("신고하기").performClick()
        rule.waitForText("신고를 접수했어요. 운영진이 확인할게요.")
        rule.onNodeWithText("확인").performClick()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun talksBothWaysLiveWithReceiptsTypingAndEdits() {
        // Logs start before any content, so events sent while the room opens are caught too.
        val toOther = socketLog(other)
        val toMe = socketLog(me)
        // State outside the content lets the test remove the screen later and check that the open
        // room is cleared.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) ChatRoomLoader(me, 1) {} }
        rule.waitForText("좋아요! 내일 봬요 🙂")
        rule.assertAbove("안녕하세요! 오늘 걷기 하셨어요?", "좋아요! 내일 봬요 🙂")
        assertEquals(1L, me.openChatRoomId)
        // Opening the room reads it to the end.
        rule.settleUntil { myReadMark() == 4L }

        // Composing signals typing; Enter sends, and the message stays unread by member2 until it reads it.
        rule.onNode(hasSetTextAction()).performTextInput("엔터로 보냄")
        // Typing alone must already emit a typing event on member2's socket.
        rule.settleUntil { toOther.any { it.type == "chat.typing" } }
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        rule.settleUntil { lastOnServer().content == "엔터로 보냄" }
        // The unread mark counts member2 alone, so it reads 1 until member2 marks the message
        // read.
        rule.waitForText("1")
        runBlocking { other.chat.markRead(1, lastOnServer().id) }
        // An exact match on 1, so other text containing that digit does not count.
        rule.settleUntil { !rule.hasText("1") }
        rule.onNode(hasSetTextAction()).performTextInput("단추로 보냄")
        rule.onNodeWithContentDescription("보내기").performClick()
        rule.settleUntil { lastOnServer().content == "단추로 보냄" }

        // member2 types, then sends: the indicator shows and the message ends it.
        runBlocking { other.chat.typing(1) }
        rule.waitForText("이바다님이 입력 중…")
        val sent = runBlocking { other.chat.send(1, "바다가 보냄") }
        rule.waitForText("바다가 보냄")
        // With the room on screen, the incoming message is marked read by member1 right away.
        rule.settleUntil { myReadMark() == sent.id }
        assertFalse(rule.hasText("이바다님이 입력 중…"))
        // A raw edit event for the same id with new content and editedAt set, delivered to
        // member1's socket.
        stub.push(
            1,
            """{"type":"chat.edited","roomId":1,"message":{"id":${sent.id},"roomId":1,"senderAccountId":2,""" +
                """"senderDisplayName":"이바다","type":"TEXT","content":"고쳐 보냄","editedAt":"${sent.createdAt}","createdAt":"${sent.createdAt}"}}""",
        )
        rule.waitForText("고쳐 보냄")
        rule.waitForText("수정됨")
        // The room is reported as the view, so the server sends no notice of its messages.
        stub.push(1, """{"type":"probe"}""")
        // The probe comes after the messages, so once it arrives any notification for them would
        // already be in the log.
        rule.settleUntil { toMe.any { it.type == "probe" } }
        assertTrue(toMe.none { it.type == "notification" })

        shown = false
        // Leaving the composition must clear the open room id.
        rule.settleUntil { me.openChatRoomId == null }
    }

    @Test
    fun loadsOlderPagesAtTheTopAndShowsThemOldestFirst() {
        // 60 new messages on top of the seeded talk push the seeded messages past the newest 50 of
        // the first page.
        runBlocking { repeat(60) { other.chat.send(1, "페이지 ${it + 1}") } }
        open()
        rule.waitForText("페이지 60")
        rule.assertAbove("페이지 59", "페이지 60")
        // The first page holds the newest 50; the seeded talk is on the next one.
        rule.settleUntil {
            // Each scroll to the top may trigger an older page, and this repeats until the first
            // seeded line shows.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.hasText("안녕하세요! 오늘 걷기 하셨어요?")
        }
        rule.assertAbove("안녕하세요! 오늘 걷기 하셨어요?", "네, 아침에 30분 걸었어요.")
    }

    @Test
    fun showsPhotosAndFilesSentAsAttachments() {
        open()
        rule.waitForText("좋아요! 내일 봬요 🙂")
        // Two uploads made before one sendMedia call, so both files travel in a single message.
        val photo = runBlocking { other.chat.upload(TestMedia.gpsJpeg("2026:01:01 09:00:00"), "photo.jpg", "image/jpeg") }
        val doc = runBlocking { other.chat.upload("memo".toByteArray(), "memo.txt", "text/plain") }
        val sent = runBlocking { other.chat.sendMedia(1, listOf(photo, doc)) }
        // The JPEG is flagged as an image and the text file is not, in upload order.
        assertEquals(listOf(true, false), sent.attachments.map { it.isImage })
        rule.waitForText("memo.txt")
        rule.settleUntil { rule.onAllNodesWithContentDescription("사진").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun reportsAMessageAndTheParticipantThenBlocksThem() {
        open()
        rule.waitForText("좋아요! 내일 봬요 🙂")
        // An illegal-filming report hides the message at once, live.
        rule.onAllNodesWithText("⋯").onLast().performClick()
        rule.onNodeWithText("신고").performClick()
        rule.waitForText("메시지 신고하기")
        report(ReportReason.ILLEGAL_FILMING)
        rule.waitForText("🚫 삭제된 메시지입니다.")
        // A second report of the same target is refused, so the first one reached the server.
        assertEquals(409, assertFailsWith<ApiException> { runBlocking { me.chat.report("MESSAGE", 4, ReportReason.SPAM) } }.status)

        rule.onNodeWithContentDescription("대화 메뉴").performClick()
        rule.onNodeWithText("신고하기").performClick()
        rule.waitForText("이바다님 신고하기")
        report(ReportReason.SPAM)
        assertEquals(409, assertFailsWith<ApiException> { runBlocking { me.chat.report("ACCOUNT", 2, ReportReason.SPAM) } }.status)

        rule.onNodeWithContentDescription("대화 메뉴").performClick()
        rule.onNodeWithText("차단하기").performClick()
        rule.waitForText("이바다님을 차단할까요?")
        // Limited to the dialog, so the confirming button is clicked and not the menu item that
        // opened it.
        rule.onNode(hasText("차단하기") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("차단한 회원과는 대화할 수 없어요.")
        assertEquals(listOf(2L), runBlocking { me.chat.blocks() }.map { it.accountId })
        // After the block the server refuses member2's messages with 403.
        assertEquals(403, assertFailsWith<ApiException> { runBlocking { other.chat.send(1, "들리나요") } }.status)
    }

    @Test
    fun aLeaverShowsLiveAndTheirLinkToTheRoomEndsEmpty() {
        var who by mutableStateOf(me)
        // key(who) rebuilds the loader when the model changes, so nothing is kept from member1's
        // view.
        rule.setContent { key(who) { ChatRoomLoader(who, 1) {} } }
        rule.waitForText("좋아요! 내일 봬요 🙂")
        runBlocking { other.chat.leave(1) }
        rule.waitForText("이바다님이 나갔어요.")
        // Switching to member2, who has left, makes the loader fail to open the room.
        who = other
        rule.waitForText("대화방을 열 수 없어요")
        // For the account that left, room 1 is no longer returned at all.
        assertNull(runBlocking { other.chat.room(1) })
    }
}

/*
 * Drives the chat room list, the new-chat contact search and the new-message banner against a stub
 * server, with two chat members taken from it as `me` and `other`. Each test composes a screen,
 * then changes server state from outside the UI, and waits for the screen to follow. The outside
 * changes are sending as the other member, logging in a third account, or pushing a raw socket
 * event. The stub starts with each test instance and `stop` shuts it after every test, so no rooms
 * or messages carry over between tests.
 */
package org.selnonia.app.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.main.MainScreen
import org.selnonia.app.ui.main.Route
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The room list (MessengerScreen), starting a 1:1 chat (ContactSearchDialog) and the new-message banner. */
class MessengerTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()
    private val me = stub.chatMember("member1")
    private val other = stub.chatMember("member2")

    @After
    fun stop() = stub.stop()

    @Test
    fun listsRoomsInTheirOrderWithUnreadCountsAndReloadsLive() {
        // Receives the route that the screen's navigation callback hands out, so a click can be
        // checked without a real navigator.
        var opened: Route? = null
        rule.setContent { MessengerScreen(me, picker = {}) { opened = it } }
        rule.waitForText("좋아요! 내일 봬요 🙂")
        // The staff room's last message has the higher id, so it comes first though it is older.
        rule.assertAbove("TTC 운영팀", "이바다")
        // Two nodes reading "1" means each of the two rooms starts with one unread message; any
        // other text reading exactly "1" would also be counted here.
        assertEquals(2, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)

        // chat.message: the room takes the new preview, one more unread, and moves up.
        runBlocking { other.chat.send(1, "새 소식") }
        rule.waitForText("새 소식")
        // The same room's unread count goes from 1 to 2 with the new message.
        rule.waitForText("2")
        rule.assertAbove("이바다", "TTC 운영팀")
        // chat.room: a room someone else started shows up.
        runBlocking { stub.model().apply { login("newbie", PASSWORD) }.chat.direct(1) }
        rule.waitForText("박새봄")
        // permission: a new chat name comes with no chat event; the permission push reloads the list.
        runBlocking { other.account.saveChatProfile("NICKNAME", "바다별") }
        // The push goes to account 1's sockets; the list reloads only because of this event, since
        // the name change itself sends no chat event.
        stub.push(1, """{"type":"permission"}""")
        rule.waitForText("바다별")

        rule.onNodeWithText("바다별").performClick()
        // The cast fails the test if the click produced any route other than `Route.Chat`.
        assertEquals(1L, (opened as Route.Chat).room.id)
    }

    @Test
    fun startsADirectChatWithAContactFound() {
        var opened: Route? = null
        rule.setContent { MessengerScreen(me, picker = {}) { opened = it } }
        rule.waitForText("이바다")
        rule.onNodeWithContentDescription("새 대화").performClick()
        // A single letter is below the two-letter minimum, so the dialog shows its hint instead of
        // searching.
        rule.onNode(hasSetTextAction()).performTextInput("n")
        rule.waitForText("두 글자 이상 입력해 주세요.")
        // This appends to the field, so the query becomes "new", long enough to search.
        rule.onNode(hasSetTextAction()).performTextInput("ew")
        // The search waits for typing to pause.
        rule.mainClock.advanceTimeBy(400)
        rule.waitForText("@newbie")
        rule.onNodeWithText("박새봄").performClick()
        // Opening the room needs a server call first, so the callback fires some time after the
        // click.
        rule.settleUntil { opened != null }
        val room = (opened as Route.Chat).room
        // The new room joins exactly accounts 1 and 3, with no duplicates and no one else.
        assertEquals(setOf(1L, 3L), room.participants.map { it.accountId }.toSet())
        // Also checks that the room is stored on the server, not only handed to the UI.
        assertTrue(runBlocking { me.chat.rooms() }.any { it.id == room.id })
    }

    @Test
    fun aMessageElsewhereBannersAndTheBannerOpensTheRoomWhereItsNoticesStop() {
        rule.setContent { MainScreen(me) }
        // The greeting is matched as a substring because it starts with the username; seeing it
        // means the main screen has loaded.
        rule.waitForText("님, 안녕하세요.", substring = true)
        runBlocking { other.chat.send(1, "배너로 와요") }
        // The banner text is the sender's chat name, a colon and the message.
        rule.waitForText("이바다: 배너로 와요")
        rule.onNodeWithText("이바다: 배너로 와요").performClick()
        rule.waitForText("배너로 와요")
        // Opening the banner marks room 1 as the open room, which is what suppresses further
        // banners for it.
        assertEquals(1L, me.openChatRoomId)

        runBlocking { other.chat.send(1, "방 안에서") }
        rule.waitForText("방 안에서")
        // Waiting cannot prove that something never arrives, so the fixed pause gives the second
        // message's notice time to be handled before the banner is checked.
        Thread.sleep(500)
        rule.waitForIdle()
        assertNull(me.banner)
    }
}

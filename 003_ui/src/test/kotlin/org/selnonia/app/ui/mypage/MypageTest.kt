/*
 * Tests the MYPAGE tab and the screens it opens against a stub server. These cover account info
 * and the version line, the chat name, notification channels and the app switch, the
 * blocked-member lists, logout and deactivation. Screens are composed under `key(opened)`, so
 * raising `opened` drops the composition and opens the screen again with a fresh load.
 * `waitOrReopen` relies on this to retry a load whose result never showed. Some checks bypass the
 * app and query the stub directly, with raw HTTP through `post` or a second member's model, to
 * confirm what the server stored.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.AppSettings
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.NotificationPreview
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The MYPAGE tab and the screens it opens, against the stand-in. */
class MypageTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    /**
     * Logs in and loads the account at once, so that screens start with the account details in the
     * model.
     */
    private fun member(username: String, settings: AppSettings = AppSettings(updateUrl = "https://app.example")): AppModel =
        stub.model(settings = settings).also { runBlocking { it.login(username, PASSWORD); it.refreshAccount() } }

    /**
     * Sends a JSON POST straight to the stub, bypassing the app's client and session.
     */
    private fun post(path: String, body: String): HttpResponse<String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(stub.baseUrl + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString(),
        )

    /** Which time the screen is open; counting it up opens the screen again, fresh from the stand-in. */
    private var opened by mutableIntStateOf(0)

    /**
     * When `opened` changes, `key` discards everything the screen remembered and composes it anew.
     */
    private fun show(screen: @Composable () -> Unit) = rule.setContent { key(opened) { screen() } }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for [done]. In the test, unlike the app, the screens' coroutines resume on I/O threads, and now and then
     * what they set there never reaches a Scaffold's content; the screen is then opened again, fresh from the stand-in.
     */
    private fun waitOrReopen(done: () -> Boolean) {
        // Up to three tries of 4 seconds each, reopening the screen after each miss. A last wait
        // uses `settleUntil`'s own timeout, so a lasting failure is still reported.
        repeat(3) { if (runCatching { rule.settleUntil(4_000, done) }.isSuccess) return; opened++ }
        rule.settleUntil(condition = done)
    }

    private fun loaded(text: String) = waitOrReopen { shown(text) }

    /** Waits until the account has an open socket on the stand-in (a stand-in-only push reports how many got it). */
    private fun waitForSocket(accountId: Long) =
        rule.settleUntil { !post("/stub/events/$accountId", """{"type":"ping"}""").body().contains("\"delivered\":0") }

    /**
     * Restricted to nodes inside a dialog, because the confirming button has the same label as the
     * button that opened the dialog.
     */
    private fun SemanticsNodeInteractionsProvider.clickInDialog(text: String) =
        onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun showsMyInfoSubscriptionsAndAppVersionRefreshesAndSwitchesTheTrayPreview() {
        // The preview starts off, so reading true later proves that the switch wrote to it.
        val preview = object : NotificationPreview { override var showContent = false }
        val model = member("member1", AppSettings(updateUrl = "https://app.example", notificationPreview = preview))
        show { MypageScreen(model) {} }
        loaded("개인 활동 플랜")
        rule.waitForText("member1@example.com")
        // Scrolling to the version line fails if no node shows the client header followed by " ·
        // 1.0.1".
        rule.onNodeWithText("${model.api.client.clientHeader} · 1.0.1").performScrollTo()

        rule.onNodeWithText("알림에 내용 표시").performScrollTo()
        // This is the only toggleable node here; it must go from off to on with one click.
        rule.onNode(isToggleable()).assertIsOff().performClick().assertIsOn()
        assertTrue(preview.showContent)

        // The same app, now signed in as an account without a subscription: refresh reloads both.
        runBlocking { model.login("newbie", PASSWORD) }
        rule.onNodeWithContentDescription("새로고침").performClick()
        rule.waitForText("newbie@example.com")
        loaded("이용 중인 구독이 없습니다.")
    }

    @Test
    fun savesTheChatNameThatTheOtherMemberThenSees() {
        val model = member("member1")
        val other = member("member2")
        show { ChatNameScreen(model) {} }
        loaded("지금 보이는 이름: 김하늘")
        rule.onNodeWithText("SNS 이름").assertIsSelected()

        rule.onNodeWithText("닉네임").performClick()
        // After switching to the nickname option, saving stays disabled until a nickname is typed.
        rule.onNodeWithText("저장").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("하늘별")
        rule.onNodeWithText("저장").performClick()
        loaded("지금 보이는 이름: 하늘별")
        // The other member's only room now shows member1 under the new nickname, which shows that
        // the name was saved on the server.
        val room = runBlocking { other.chat.rooms() }.single()
        assertEquals("하늘별", room.participants.single { it.accountId == model.accountId }.displayName)

        // Switching back to the id and saving does not erase the stored nickname.
        rule.onNodeWithText("아이디").performClick()
        rule.onNodeWithText("저장").performClick()
        loaded("지금 보이는 이름: member1")
        // Opened again, the screen starts from the saved choice; the nickname stays for later.
        opened++
        loaded("지금 보이는 이름: member1")
        rule.onNodeWithText("아이디").assertIsSelected()
        assertEquals("하늘별", runBlocking { model.account.chatProfile() }.nickname)
    }

    @Test
    fun savesEachChannelAndTheAppSwitchDecidesWhetherNoticesReachTheApp() {
        val model = member("member1")
        val other = member("member2")
        show { NotificationSettingsScreen(model) {} }
        loaded("새 채팅 메시지")
        // Switches in order: 새 채팅 메시지 (app, e-mail, browser), then 내 글의 새 댓글 (app, e-mail, browser).
        val switches = { rule.onAllNodes(isToggleable()) }
        // Indexes 0, 1 and 5 are the chat app and chat e-mail switches and the comment browser
        // switch.
        switches()[0].performClick()
        switches()[1].performClick()
        switches()[5].performClick()
        // The saved settings must read: chat with app off and e-mail and browser on, and comments
        // with only the app on.
        rule.settleUntil {
            val saved = runBlocking { model.account.notificationSettings() }
            saved[0].run { !app && email && browser } && saved[1].run { app && !email && !browser }
        }
        opened++
        loaded("새 채팅 메시지")
        switches()[0].assertIsOff()
        switches()[1].assertIsOn()
        switches()[5].assertIsOff()

        // With the app switch off, the stand-in's notice for a chat message doesn't show in the app.
        waitForSocket(model.accountId!!)
        runBlocking { other.chat.send(1, "앱 알림을 껐나요?") }
        // An absence cannot be waited for, so the fixed pause gives the notice time to arrive and
        // be dropped.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertNull(model.banner)
        // Turning the app switch back on and waiting until it is saved, before sending again,
        // makes the next notice show as a banner.
        switches()[0].performClick()
        rule.settleUntil { runBlocking { model.account.notificationSettings() }[0].app }
        runBlocking { other.chat.send(1, "이제 보이나요?") }
        rule.settleUntil { model.banner?.title == "이바다: 이제 보이나요?" }
    }

    @Test
    fun aSwitchThatCannotBeSavedFlipsBackAndSaysWhy() {
        val model = member("member1")
        show { NotificationSettingsScreen(model) {} }
        loaded("새 채팅 메시지")
        // With the stub stopped, the save request fails.
        stub.stop()
        rule.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        rule.waitForText("일시적인 오류가 발생했습니다. 잠시 뒤 다시 시도해 주세요.")
        // After the failed save, the switch is back in its earlier on state.
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test
    fun listsBoardChatAndSnsBlocksAndUnblocksEach() {
        val model = member("member1")
        // Account 2 is blocked in boards, chat and SNS, so the list shows three rows for the same
        // member.
        runBlocking { model.boards.block(2); model.chat.block(2); model.sns.block(2) }
        show { BlockedAccountsScreen(model) {} }
        waitOrReopen { rule.onAllNodesWithText("이바다").fetchSemanticsNodes().size == 3 }
        // Unblocks the first row three times, waiting each time until 2, 1 and then 0 rows remain.
        for (left in 2 downTo 0) {
            rule.onAllNodesWithText("차단 해제").onFirst().performClick()
            waitOrReopen { rule.onAllNodesWithText("차단 해제").fetchSemanticsNodes().size == left }
        }
        rule.waitForText("차단한 회원이 없어요.")
        runBlocking {
            // The server's lists must be empty too, not only the screen.
            assertTrue(model.boards.blocks().isEmpty() && model.chat.blocks().isEmpty() && model.sns.blocks().isEmpty())
        }
    }

    @Test
    fun logsOutAfterConfirmingAndTheServerEndsTheSession() {
        val model = member("member1")
        // Taken before logout, so it can be tried against the server afterwards.
        val token = model.api.session.current!!.accessToken
        rule.setContent { MainApp(model) }
        rule.onNodeWithText("마이페이지").performClick()
        rule.onNodeWithText("로그아웃").performScrollTo().performClick()
        rule.waitForText("로그아웃할까요?")
        rule.clickInDialog("로그아웃")
        // The login screen's title shows that the app returned to login.
        rule.waitForText("종합 훈련 센터")
        assertFalse(model.loggedIn)
        val me = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${stub.baseUrl}/v1/auth/me")).header("Authorization", "Bearer $token").build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The old token now gets 401, so the server ended the session, not only the app.
        assertEquals(401, me.statusCode())
    }

    @Test
    fun deactivatesAfterConfirmingAndTheAccountCanNoLongerLogIn() {
        val model = member("member2")
        rule.setContent { MainApp(model) }
        rule.onNodeWithText("마이페이지").performClick()
        rule.onNodeWithText("회원탈퇴").performScrollTo().performClick()
        rule.waitForText("정말 탈퇴할까요?")
        rule.clickInDialog("탈퇴")
        rule.waitForText("종합 훈련 센터")
        // A direct login as the deactivated member is refused with 403 and the server's message.
        val login = post("/v1/auth/login", """{"deviceId":"t","username":"member2","password":"$PASSWORD"}""")
        assertEquals(403, login.statusCode())
        assertTrue(login.body().contains("탈퇴한 계정입니다."))
    }

    @Test
    fun aRefusedDeactivationShowsWhyAndKeepsTheSocketRunning() {
        val model = member("member1")
        // A session that names another account: the stand-in refuses to deactivate it.
        model.api.session.save(model.api.session.current!!.copy(accountId = 2))
        rule.setContent { MypageScreen(model) {} }
        rule.onNodeWithText("회원탈퇴").performScrollTo().performClick()
        rule.clickInDialog("탈퇴")
        rule.waitForText("본인 계정만 탈퇴할 수 있습니다.")
        assertTrue(model.loggedIn)
        // The socket was stopped for the call and runs again: a notice for member1 reaches the app.
        waitForSocket(1)
        post("/stub/events/1", """{"type":"notification","title":"소켓이 살아 있어요"}""")
        rule.settleUntil { model.banner?.title == "소켓이 살아 있어요" }
    }
}

/*
 * Exercises the app shell around the tabs. This covers the rail-or-bar layout by width, per-tab
 * screen stacks, banners raised by pushed socket notices, an account reload on a permission event,
 * and the rules inside `AppModel` for when a notice becomes a banner. The file-level `push` sends
 * a raw JSON event to one account's sockets through the stub server. `member1` returns a logged-in
 * model only once such a push is delivered. Tests that rely on a pushed event start from
 * `member1`, so that the event cannot arrive before the socket is open.
 */
package org.selnonia.app.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.shared.socket.InboxNotice
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.hasText as shows
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText

/** Pushes [json] to the account's sockets through the stand-in's `/stub/events`; the reply text. */
private fun RunningStub.push(accountId: Long, json: String): String =
    HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("$baseUrl/stub/events/$accountId")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).body()

/** member1 logged in, with its socket connected so that no pushed event is missed. */
private fun RunningStub.member1(): AppModel = model().also { m ->
    runBlocking { m.login("member1", PASSWORD) }
    // Probes until the stub reports delivery to exactly one socket, within 15 seconds. While
    // `accountId` is null the expression is null, which is not true, so the loop keeps polling.
    val end = System.currentTimeMillis() + 15_000
    while (m.accountId?.let { push(it, """{"type":"probe"}""").contains("\"delivered\":1") } != true) {
        check(System.currentTimeMillis() < end) { "socket never connected" }
        Thread.sleep(50)
    }
}

class MainShellTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    /**
     * Requires a click action as well as the label, so the match is the tab itself, not some other
     * text with the same words.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction())

    @Test
    fun tabsSitInARailWhenWideAndABarWhenNarrowReselectClearsAndBackPops() {
        val model = stub.model()
        runBlocking { model.login("member1", PASSWORD) }
        // Held in Compose state, so changing it resizes the `Box` and recomposes the app at the
        // new width.
        var width by mutableStateOf(1000)
        rule.setContent { Box(Modifier.size(width.dp, 700.dp)) { MainApp(model) } }
        rule.waitForText("member1님, 안녕하세요.", timeoutMillis = 30_000)
        // 넓으면 왼쪽 레일, 좁으면 아래 막대.
        assertTrue(tab("챗봇").getUnclippedBoundsInRoot().left < 100.dp)
        width = 600
        rule.waitForIdle()
        // At 600dp the tabs move to a bottom bar, so a tab's top lies below 600dp in the
        // 700dp-high box.
        assertTrue(tab("챗봇").getUnclippedBoundsInRoot().top > 600.dp)
        // The rest of the test runs in the wide layout.
        width = 1000

        // Scrolled into view first, since the entry may lie below the visible part of the
        // dashboard.
        rule.onNodeWithText("전체 게시판").performScrollTo().performClick()
        rule.waitForText("게시판")
        rule.onNodeWithContentDescription("뒤로").performClick()
        rule.waitForText("member1님, 안녕하세요.")
        // 다른 탭에 다녀와도 스택은 남고, 같은 탭을 다시 누르면 비워진다.
        rule.onNodeWithText("전체 게시판").performScrollTo().performClick()
        rule.waitForText("게시판")
        tab("활동").performClick()
        // Leaving the tab hides the board screen without clearing the dashboard's stack.
        rule.settleUntil { !rule.shows("게시판") }
        tab("대시보드").performClick()
        rule.waitForText("게시판")
        // Clicking the already selected tab clears its stack back to the dashboard root.
        tab("대시보드").performClick()
        rule.waitForText("member1님, 안녕하세요.")
        assertTrue(!rule.shows("게시판"))
    }

    @Test
    fun aNoticeShowsABannerThatOpensItsLink() {
        val model = stub.member1()
        rule.setContent { MainApp(model) }
        rule.waitForText("member1님, 안녕하세요.", timeoutMillis = 30_000)
        // The notice carries a link path, which the banner opens when clicked.
        stub.push(1, """{"type":"notification","title":"새 글이 올라왔어요","linkPath":"/board/free"}""")
        rule.waitForText("새 글이 올라왔어요")
        rule.onNodeWithText("새 글이 올라왔어요").performClick()
        // 링크의 게시판 목록(이름 대신 키가 제목).
        rule.waitForText("free")
        // Opening the banner also clears it.
        assertNull(model.banner)
    }

    @Test
    fun aPermissionEventReloadsTheAccount() {
        val model = stub.member1()
        // Waits for the first features load to finish, so that the interceptor installed below
        // counts only requests caused by the push.
        rule.settleUntil { model.features != null }
        // 이벤트 내용을 믿지 않고 me·features를 다시 읽는다.
        val calls = CopyOnWriteArrayList<String>()
        // Records each request's path and then sends the request unchanged.
        model.api.http.plugin(HttpSend).intercept { request -> calls += request.url.encodedPath; execute(request) }
        stub.push(1, """{"type":"permission"}""")
        // Both the account and the features are read again, whatever the event contains.
        rule.settleUntil { calls.containsAll(listOf("/v1/auth/me", "/v1/auth/features")) }
    }

    @Test
    fun bannerRules() {
        val model = stub.model()
        // Builds a message notice whose link points at the given room, for example
        // "/message?room=2" for room 2.
        val notice = { room: Long -> InboxNotice(null, "방 $room", "message", "/message?room=$room") }
        // 로그인 전 알림은 버린다.
        model.show(notice(1))
        assertNull(model.banner)
        runBlocking { model.login("member1", PASSWORD) }
        // `show` drops notices while logged out, so the test waits until the login is visible to
        // the model.
        rule.settleUntil { model.loggedIn }
        // 보고 있는 방의 알림은 배너로 띄우지 않는다.
        model.openChatRoomId = 1
        model.show(notice(1))
        assertNull(model.banner)
        model.show(notice(2))
        assertEquals("방 2", model.banner?.title)
        // 배너를 열면 링크가 대기하고 배너는 닫힌다.
        model.openBanner()
        assertNull(model.banner)
        assertEquals(AppLink.ChatRoom(2), model.pendingLink)
        // 창이 안 보이면(보던 방이어도) 배너 대신 백그라운드 알림으로 넘긴다.
        val background = CopyOnWriteArrayList<String>()
        // Starting `UNDISPATCHED` runs the collector up to its first suspension before `launch`
        // returns, so it is already collecting when `show` runs below.
        val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            model.backgroundNotices.collect { background += it.title }
        }
        model.setVisible(false)
        model.show(notice(1))
        // Exactly one background notice arrives, for the room that is also the open room.
        rule.settleUntil { background == listOf("방 1") }
        assertNull(model.banner)
        // The collector runs on `Dispatchers.Default` outside the test rule, so it is cancelled by
        // hand.
        collector.cancel()
    }
}

/*
 * Tests `LinkRoutes` and `AppLink.fromUrl`, which turn a web address into a tab, a screen stack
 * and section choices on a `Navigator`. They also test `SafeUriHandler`, which passes only some
 * URIs to the platform handler. `open` first puts a navigator into a state that differs in every
 * respect: another tab, a pushed screen, and non-default sections. A link that opens correctly has
 * therefore reset or set each of these, not just left them alone.
 */
package org.selnonia.app.ui.main

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Test
import androidx.compose.ui.platform.UriHandler
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.ui.common.SafeUriHandler

class LinkRoutesTest {
    /** Opens [url] on a navigator that was elsewhere (another tab, a pushed screen, the other sections). */
    private fun open(url: String): Navigator {
        // Pushes a board screen on one tab, then switches tab and pushes a chat screen, so that
        // both stacks and the selected tab hold leftovers.
        val nav = Navigator()
        nav.push(Route.BoardHome)
        nav.select(MainTab.AI)
        nav.push(Route.ChatName)
        nav.chatSection = ChatSection.SNS
        nav.activitySection = ActivitySection.MINE
        // A URL that `fromUrl` rejects fails here with the URL in the message, instead of as a
        // null pointer later.
        LinkRoutes.open(nav, AppLink.fromUrl(url) ?: error("not a link: $url"))
        return nav
    }

    @Test
    fun everyLinkFormOpensItsTabAndStack() {
        // Each case maps a URL to its expected tab and that tab's stack. The cases cover the host
        // with or without a subdomain or scheme, with a trailing slash, with a post id, and with
        // or without a room query.
        val cases = listOf(
            "https://linkhub.example/board" to (MainTab.DASHBOARD to listOf(Route.BoardHome)),
            "https://total.linkhub.example/board/free/" to (MainTab.DASHBOARD to listOf(Route.BoardList("free", "free"))),
            "total.linkhub.example/board/free/3" to (MainTab.DASHBOARD to listOf(Route.BoardDetail("free", 3))),
            "https://linkhub.example/activity-today" to (MainTab.ACTIVITY to emptyList()),
            "https://message.linkhub.example/message?room=7" to (MainTab.CHAT to listOf(Route.ChatById(7))),
            "https://message.linkhub.example/message" to (MainTab.CHAT to emptyList()),
            "https://sns.linkhub.example/sns/post/5" to (MainTab.CHAT to listOf(Route.SnsPost(5, null))),
            "https://mypage.linkhub.example/profile" to (MainTab.MYPAGE to emptyList()),
        )
        for ((url, want) in cases) {
            val nav = open(url)
            // Comparing the pair checks the tab and the stack together; the URL labels the failing
            // case.
            assertEquals(want, nav.tab to nav.stack, url)
        }
        // The activity links choose between the today and history sections, overriding the MINE
        // section that `open` set.
        assertEquals(ActivitySection.TODAY, open("https://linkhub.example/activity-today").activitySection)
        assertEquals(ActivitySection.HISTORY, open("https://total.linkhub.example/activity-history").activitySection)
        // A message link switches the chat section to MESSENGER from the SNS value that `open` set
        // beforehand.
        assertEquals(ChatSection.MESSENGER, open("https://message.linkhub.example/message?room=7").chatSection)
        assertEquals(ChatSection.SNS, open("https://sns.linkhub.example/sns").chatSection)
    }

    @Test
    fun linksTheAppCannotOpenAreRejected() {
        // Rejected forms: an unknown board key, a non-numeric post id, an unexpected query, a path
        // on the wrong subdomain, an unknown subdomain, a host that only begins with the known
        // domain, and another domain.
        listOf(
            "https://linkhub.example/board/report",
            "https://linkhub.example/board/free/x",
            "https://mypage.linkhub.example/profile?tab=billing",
            "https://sns.linkhub.example/board/free",
            "https://shop.linkhub.example/board",
            "https://linkhub.example.evil/board",
            "https://other.example/board",
        ).forEach { assertNull(AppLink.fromUrl(it), it) }
    }

    @Test
    fun onlyWebAndMailAddressesLeaveTheApp() {
        val opened = mutableListOf<String>()
        val blocked = mutableListOf<String>()
        // The first handler receives URIs that pass, the lambda receives those that are refused.
        val handler = SafeUriHandler(object : UriHandler { override fun openUri(uri: String) { opened += uri } }) { blocked += it }
        // Allowed: http and https with surrounding spaces, and mailto in either case with an
        // address that has a domain.
        val allowed = listOf(" https://app.example ", "http://x.example/a?b#c", "mailto:a@b.example", "MAILTO:a@b.example?subject=x")
        // Refused: other schemes, an https address with user info or with an empty host, and a
        // mailto without a domain.
        val refused = listOf("ftp://x.example/a", "file:///etc/passwd", "javascript:alert(1)", "https://user@evil.example", "https:///a", "mailto:nobody")
        (allowed + refused).forEach(handler::openUri)
        // Allowed URIs reach the handler trimmed and in order; refused ones are reported exactly
        // as given.
        assertEquals(allowed.map { it.trim() }, opened)
        assertEquals(refused, blocked)
    }
}

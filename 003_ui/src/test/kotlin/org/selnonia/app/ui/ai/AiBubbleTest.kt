/*
 * Tests Markdown rendering in AiBubble and the link-confirmation rule in MarkdownLinks. The UI
 * test replaces LocalUriHandler with one that records URIs, so opening a link is observed without
 * leaving the test. The second test calls needsConfirm with a Markdown snippet and the target URL,
 * and calls shownTarget with a URL alone.
 */
package org.selnonia.app.ui.ai

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performMouseInput
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.ui.common.MarkdownLinks
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Answers in Markdown (AiBubble) and the rule that decides which of their links ask first (MarkdownLinks). */
class AiBubbleTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rendersMarkdownAndAsksBeforeALinkWhoseTextHidesItsAddress() {
        // Records every URI the bubble tries to open, in order.
        val opened = mutableListOf<String>()
        val handler = object : UriHandler {
            override fun openUri(uri: String) { opened += uri }
        }
        rule.setContent {
            CompositionLocalProvider(LocalUriHandler provides handler) {
                // Three paragraphs: bold text, a labelled link whose text hides its address, and a
                // bare URL.
                AiBubble("**굵게** 쓴 답\n\n[안내 페이지](https://linkhub.example/help)\n\nhttps://example.org/a", fromUser = false)
            }
        }
        rule.waitForText("굵게 쓴 답")
        // No asterisks are left over, so the bold markers were parsed rather than shown.
        assertFalse(rule.hasText("**", substring = true))

        rule.onNodeWithText("안내 페이지").performClick()
        // The dialog names only the host, in the form shownTarget gives it, and nothing opens
        // before the user answers.
        rule.waitForText("이 주소로 이동할까요?\nlinkhub.example")
        assertEquals(emptyList(), opened)
        // A mouse click, as on the desktop: the dialog sits inside the bubble's selection container.
        rule.onNode(hasText("이동") and hasClickAction() and hasAnyAncestor(isDialog())).performMouseInput { click() }
        // The test waits until the click reaches the handler. The recorded URI is the full link,
        // not the host shown in the dialog.
        rule.settleUntil { opened.isNotEmpty() }
        assertEquals(listOf("https://linkhub.example/help"), opened)
        // The dialog closes once the link is opened.
        assertFalse(rule.hasText("이 주소로 이동할까요?", substring = true))

        // A link that shows its own address opens at once.
        rule.onNodeWithText("https://example.org/a").performClick()
        // The bare URL opens straight away, with no dialog in between.
        rule.settleUntil { opened.size == 2 }
        assertEquals("https://example.org/a", opened.last())
        assertFalse(rule.hasText("이 주소로 이동할까요?", substring = true))
    }

    @Test
    fun asksUnlessEveryTextOfTheLinkNamesItsHost() {
        val url = "https://example.org/a"
        // The text names the link's host: no question, whatever the scheme, case, "www." or emphasis.
        assertFalse(MarkdownLinks.needsConfirm("[example.org/a]($url)", url))
        assertFalse(MarkdownLinks.needsConfirm("[**www.Example.org**]($url)", url))
        assertFalse(MarkdownLinks.needsConfirm("보세요: $url", url))
        assertFalse(MarkdownLinks.needsConfirm("<$url>", url))
        // A reference-style link is checked against the target it resolves to through its [r]
        // definition.
        assertFalse(MarkdownLinks.needsConfirm("[example.org][r]\n\n[r]: $url", url))
        // An email autolink compares the shown address with the address in the mailto target.
        assertFalse(MarkdownLinks.needsConfirm("<me@example.org>", "mailto:me@example.org"))
        // A backslash ends the host, as a browser reads it.
        assertFalse(MarkdownLinks.needsConfirm("[example.org](https://example.org\\a)", "https://example.org\\a"))
        // A label, another host, or one misleading text among several links to the same address asks first.
        assertTrue(MarkdownLinks.needsConfirm("[여기]($url)", url))
        assertTrue(MarkdownLinks.needsConfirm("[example.com]($url)", url))
        assertTrue(MarkdownLinks.needsConfirm("[여기][r]\n\n[r]: $url", url))
        // One matching text and one label pointing at the same URL still ask, because every text
        // of the link must name its host.
        assertTrue(MarkdownLinks.needsConfirm("[example.org]($url) 와 [여기]($url)", url))
        // A mailto link with a plain label asks, like any other label.
        assertTrue(MarkdownLinks.needsConfirm("[문의](mailto:me@example.org)", "mailto:me@example.org"))
        // An address the text doesn't hold, or one without a web host, always asks.
        assertTrue(MarkdownLinks.needsConfirm("[example.org]($url)", "https://example.org/b"))
        // An ftp link asks even when its text is exactly its host.
        assertTrue(MarkdownLinks.needsConfirm("[ftp.example.org](ftp://ftp.example.org/f)", "ftp://ftp.example.org/f"))

        assertEquals("example.org", MarkdownLinks.shownTarget("https://www.Example.org:8080/a?b#c"))
        // For mailto it keeps the address and drops the query.
        assertEquals("me@example.org", MarkdownLinks.shownTarget("mailto:me@example.org?subject=hi"))
        // Other schemes come back whole, trimmed only of the surrounding spaces.
        assertEquals("ftp://ftp.example.org/f", MarkdownLinks.shownTarget(" ftp://ftp.example.org/f "))
    }
}

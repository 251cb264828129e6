/*
 * Gives the board tests logged-in models, a server seeded with extra posts, and ways to click and
 * wait on the Compose tree. Every wait rests on settle, which advances a frame and idles before
 * each check, polls every 50 ms and fails after 10 seconds. see adds scrolling of the screen's
 * lazy list so that items below the fold are found. The click helpers pick nodes by dialog
 * ancestry, by missing labels or by position, because the screens give several buttons the same
 * text.
 */
package org.selnonia.app.ui.board

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
import org.selnonia.app.ui.hasText as shows
import java.io.File

/** A model logged in as [username], its profile (roles) loaded. */
fun RunningStub.member(username: String): AppModel = model().also {
    // Login must come first; refreshAccount then loads the roles that decide which boards are
    // visible.
    runBlocking { it.login(username, PASSWORD); it.refreshAccount() }
}

/**
 * The shipped seed plus 42 older posts "페이지 글 1…42" by member2 on `free` (45 posts there in all: pages of 20,
 * 20 and 5); the oldest, "페이지 글 42", is pinned.
 */
fun startStubWithManyPosts(): RunningStub {
    // Read from the classpath beside RunningStub; the !! fails at once if the resource is absent.
    val seed = Json.parseToJsonElement(RunningStub::class.java.getResource("/seed.json")!!.readText()).jsonObject
    val posts = buildJsonArray {
        seed.getValue("posts").jsonArray.forEach { add(it) }
        // A larger i gives an older createdAt, so 1 is the newest of the added posts and 42, the
        // only pinned one, the oldest.
        for (i in 1..42) addJsonObject {
            put("id", 100 + i); put("category", "free"); put("subject", "페이지 글 $i"); put("authorId", 2)
            put("createdAt", "-${20_000 + i}m"); put("content", "짧은 글 $i"); put("pinned", i == 42)
        }
    }
    // A temp file removed when the JVM exits, so runs leave no seed files behind.
    val file = File.createTempFile("board-seed", ".json").apply { deleteOnExit() }
    // Adding the pair to the map replaces the existing posts key and keeps every other seed key as
    // it was.
    file.writeText(JsonObject(seed + ("posts" to JsonArray(posts))).toString())
    return startStub(settings = StubSettings(dataFile = file.path))
}

/** Clicks the button or menu item [text] of the open dialog or menu. */
fun SemanticsNodeInteractionsProvider.clickInDialog(text: String) =
    onAllNodes(hasText(text) and hasClickAction() and (hasAnyAncestor(isDialog()) or hasAnyAncestor(isPopup())))
        .onFirst().performClick()

/** A comment row's overflow button: the only clickable with neither text nor description. */
fun SemanticsNodeInteractionsProvider.clickCommentMenu() =
    onAllNodes(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and !hasSetTextAction(),
    ).onFirst().performClick()

/** Waits as settleUntil does, but renders a frame on every look, so that queued effects and layouts run. */
fun ComposeContentTestRule.settle(condition: () -> Boolean) {
    // Absolute deadline ten seconds from the first call, independent of the paused compose clock.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Advancing one frame runs queued effects and layouts even when the test clock does not
        // advance on its own.
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condition()) return
        // Checked after the condition, so a condition met on the last look still passes.
        check(System.currentTimeMillis() < end) { "condition still not met after 10000 ms" }
        // Real sleep, letting work resumed on worker threads progress between looks.
        Thread.sleep(50)
    }
}

/**
 * shows is the app's own hasText on the rule, imported under another name to keep it apart from
 * the matcher hasText.
 */
fun ComposeContentTestRule.waitFor(text: String, substring: Boolean = false) = settle { shows(text, substring) }

/** Waits until no node shows [text]. */
fun ComposeContentTestRule.waitForNo(text: String) = settle { !shows(text) }

/**
 * Waits until the screen's lazy list, scrolled as far as needed, shows a node matching [matcher]. The test's
 * effects resume on worker threads, and a list can then miss a remeasure; scrolling to an index forces one.
 */
fun ComposeContentTestRule.see(matcher: SemanticsMatcher) = settle {
    // Assumes a single node with a scroll-to-index action; several or none make this call throw.
    val list = onNode(hasScrollToIndexAction())
    // A found node ends the wait. Otherwise, scrolling to index 0 forces a remeasure, and the let
    // turns its result into false so the loop looks again.
    runCatching { list.performScrollToNode(matcher) }.isSuccess || runCatching { list.performScrollToIndex(0) }.let { false }
}

fun ComposeContentTestRule.see(text: String, substring: Boolean = false) = see(hasText(text, substring))

/** Clicks the [button] of the comment whose content is [text]: the nearest one above it. */
fun SemanticsNodeInteractionsProvider.clickFor(button: String, text: String) {
    // Top edge of the comment text; fails unless exactly one node shows that text.
    val y = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    val buttons = onAllNodesWithText(button)
    val above = buttons.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top < y }
    // The highest top among the buttons above is the nearest one; with none above, maxBy throws.
    buttons[above.maxBy { it.value.boundsInRoot.top }.index].performClick()
}

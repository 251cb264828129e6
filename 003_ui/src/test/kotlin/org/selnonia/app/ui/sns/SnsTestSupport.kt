/*
 * Shared helpers for the SNS UI tests. startSnsStub writes a changed copy of the seed to a
 * temporary file and starts the stub on it. showSns puts the main screen on the SNS section, and
 * look drives frames until a condition holds; see and scrollTo are built on look. Matchers pick
 * out post cards and icon-only buttons. look and showSns share the nudge state: each look changes
 * it, and the padding read in showSns then changes, so every pass is measured again.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.main.ChatSection
import org.selnonia.app.ui.main.MainScreen
import org.selnonia.app.ui.main.MainTab
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.model
import java.io.File
import org.selnonia.app.ui.hasText as shows

/** The first frame and load of a fresh JVM can take long. */
const val FIRST = 30_000L

/** A model logged in as [username]. */
fun RunningStub.member(username: String): AppModel = model().also { runBlocking { it.login(username, PASSWORD) } }

/** The stand-in on the seed with [sns] capabilities (by username) laid over the seeded ones and [posts] added. */
fun startSnsStub(sns: Map<String, JsonObject> = emptyMap(), posts: List<JsonObject> = emptyList()): RunningStub {
    // The seed is read from the classpath next to RunningStub.
    val seed = Json.parseToJsonElement(RunningStub::class.java.getResource("/seed.json")!!.readText()).jsonObject
    val accounts = seed.getValue("accounts").jsonArray.map { a ->
        val extra = sns[a.jsonObject.getValue("username").jsonPrimitive.content] ?: return@map a
        // Map plus lets the overlay win on shared keys, so basic false replaces the seeded basic
        // and every other key stays.
        JsonObject(a.jsonObject + ("sns" to JsonObject(a.jsonObject.getValue("sns").jsonObject + extra)))
    }
    // Added posts come after the seeded snsPosts; the accounts and snsPosts keys replace the
    // seed's own.
    val all = seed + ("accounts" to JsonArray(accounts)) + ("snsPosts" to JsonArray(seed.getValue("snsPosts").jsonArray + posts))
    // The file is removed when the JVM exits.
    val file = File.createTempFile("sns-seed", ".json").apply { deleteOnExit() }
    file.writeText(JsonObject(all).toString())
    return startStub(settings = StubSettings(dataFile = file.path))
}

/**
 * The test host resumes coroutines on worker threads while the UI thread measures, so a lazy list can miss a change
 * (the app does both on its UI thread). Each look changes the host's height by a pixel: all is measured anew.
 */
private var nudge by mutableIntStateOf(0)

/** The app shell on the SNS segment of the chat tab. */
fun ComposeContentTestRule.showSns(model: AppModel): Navigator = Navigator(MainTab.CHAT).apply { chatSection = ChatSection.SNS }
    .also { nav -> setContent { Box(Modifier.padding(bottom = (nudge % 2).dp)) { MainScreen(model, nav) } } }

/** Lets frames (and debounces) pass until [condition] holds. */
fun ComposeContentTestRule.look(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The timeout is checked only after the condition, so there is always at least one try.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // The nudge change must happen on the UI thread so that the next frame sees it.
        runOnUiThread { nudge++ }
        // Moves the test clock forward one frame, which also lets debounce timers run.
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition still not met after $timeoutMillis ms" }
        // The 50 ms pause gives worker-thread coroutines time between tries.
        Thread.sleep(50)
    }
}

/**
 * Waits until text is shown, matched exactly unless substring is set.
 */
fun ComposeContentTestRule.see(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    look(timeoutMillis) { shows(text, substring) }

/** Scrolls the list until [text] shows (a later page may load first). */
fun ComposeContentTestRule.scrollTo(text: String) = look {
    // Scrolling throws while the list or the row is absent, so the error is ignored and the next
    // pass tries again while a later page loads.
    runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }
    shows(text, substring = true)
}

/** Scrolls the list to its last row. */
fun ComposeContentTestRule.scrollToEnd() = onNode(hasScrollToIndexAction()).let { list ->
    list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
}

/** Clicks the button labelled [text] in the open dialog. */
fun ComposeContentTestRule.confirm(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

/** A node inside the post card that shows [text]. */
fun inRow(text: String) = hasAnyAncestor(hasText(text, substring = true))

/** Top-bar buttons with an icon and no label (SNS: refresh, then write). */
val iconOnly = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
    /**
     * Having no text and no content description leaves only icon buttons, such as refresh and
     * write.
     */
    SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

package org.selnonia.app.ui.sns

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performScrollToNode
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
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.hasText as shows
import java.io.File

/** The first frame and the first load of a fresh JVM can take long. */
const val FIRST = 30_000L

/** A model logged in as [username]. */
fun RunningStub.member(username: String): AppModel = model().also { runBlocking { it.login(username, PASSWORD) } }

/**
 * The stand-in on the shipped seed with the SNS capabilities in [sns] (by username) laid over the seeded ones and
 * [posts] added to the SNS posts.
 */
fun startSnsStub(sns: Map<String, JsonObject> = emptyMap(), posts: List<JsonObject> = emptyList()): RunningStub {
    val seed = Json.parseToJsonElement(RunningStub::class.java.getResource("/seed.json")!!.readText()).jsonObject
    val accounts = seed.getValue("accounts").jsonArray.map { a ->
        val extra = sns[a.jsonObject.getValue("username").jsonPrimitive.content] ?: return@map a
        JsonObject(a.jsonObject + ("sns" to JsonObject(a.jsonObject.getValue("sns").jsonObject + extra)))
    }
    val file = File.createTempFile("sns-seed", ".json").apply { deleteOnExit() }
    file.writeText(
        JsonObject(
            seed + ("accounts" to JsonArray(accounts)) + ("snsPosts" to JsonArray(seed.getValue("snsPosts").jsonArray + posts)),
        ).toString(),
    )
    return startStub(settings = StubSettings(dataFile = file.path))
}

/** The app shell on the SNS segment of the chat tab, as the rail and the segment switch open it. */
fun ComposeContentTestRule.showSns(model: AppModel): Navigator =
    Navigator(MainTab.CHAT).apply { chatSection = ChatSection.SNS }.also { nav -> setContent { MainScreen(model, nav) } }

/** A node inside the post card that shows [text]. */
fun inRow(text: String) = hasAnyAncestor(hasText(text, substring = true))

/** Top-bar buttons with an icon and no label (SNS: refresh, then write). */
val iconOnly = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
    SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

/** Scrolls the list until a node shows [text] (a later page may have to load first). */
fun ComposeContentTestRule.scrollTo(text: String, timeoutMillis: Long = 10_000) = settleUntil(timeoutMillis) {
    runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }
    shows(text, substring = true)
}

/*
 * UI tests of the AI screens against a stub started from the unedited seed, where member1 may use
 * AI and member2 may not. Screens are composed inside key(opened), so awaitLoaded can discard a
 * screen whose load was lost and compose it again. ask types a question and presses send. One test
 * intercepts the Ktor client to hold back the chat-creation response, which fixes the timing of a
 * double Enter.
 */
package org.selnonia.app.ui.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.hasText
import org.selnonia.app.ui.main.Route
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The AI tab: the chat list (AiHomeScreen) and a conversation (AiChatScreen) against the stand-in. */
class AiChatTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Each test gets its own stub, and the After method stops it.
     */
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    /** A model logged in as [username], its features loaded. */
    private fun member(username: String): AppModel = stub.model().also {
        // Both calls finish before any screen is composed.
        runBlocking { it.login(username, PASSWORD); it.refreshAccount() }
    }

    /** Counting it up opens the screen again, fresh from the stand-in. */
    private var opened by mutableIntStateOf(0)

    /**
     * setContent runs once per test. Later rebuilds come from incrementing opened, which the key
     * turns into a fresh screen.
     */
    private fun show(screen: @Composable () -> Unit) = rule.setContent { key(opened) { screen() } }

    /**
     * Waits for what a screen loads. In the test, unlike the app, the screens' coroutines resume on I/O threads, and
     * now and then what they set there never reaches a Scaffold's content; the screen is then opened again.
     */
    private fun awaitLoaded(text: String) {
        // Makes up to three 4 s attempts, each failure bumping opened so the screen is composed
        // again. A final wait with the default 10 s follows, so the worst case is about 22 s and a
        // miss there fails the test.
        repeat(3) { if (runCatching { rule.waitForText(text, timeoutMillis = 4_000) }.isSuccess) return; opened++ }
        rule.waitForText(text)
    }

    private fun ask(question: String) {
        // Expects a single text field on screen; the question is sent with the 보내기 icon.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("보내기").performClick()
    }

    @Test
    fun listsChatsOpensOneAndDeletesOneAfterConfirming() {
        val model = member("member1")
        // Captures the route the list navigates to, so the test can check what a click selects
        // without a real navigator.
        var route: Route? = null
        show { AiHomeScreen(model) { route = it } }
        awaitLoaded("걷기 습관")
        rule.onNodeWithText("걷기 습관").performClick()
        // The route carries the chat object, and its title must match the clicked item.
        assertEquals("걷기 습관", (route as Route.AiConversation).chat?.title)

        // member1 has one chat, so there is one delete icon. The dialog's 삭제 button is told apart
        // from it by having a dialog ancestor.
        rule.onNodeWithContentDescription("삭제").performClick()
        rule.waitForText("이 대화를 삭제할까요? 되돌릴 수 없어요.")
        rule.onNode(hasText("삭제") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // After deletion the list reloads as empty, and the server agrees.
        awaitLoaded("대화가 없어요")
        assertTrue(runBlocking { model.ai.chats() }.list.isEmpty())
    }

    @Test
    fun anAccountWithoutAiSeesItIsNotAvailable() {
        val model = member("member2")
        rule.setContent { AiHomeScreen(model) {} }
        // member2 sees a notice in place of the create button.
        rule.waitForText("AI 대화를 쓸 수 없는 계정이에요")
        assertFalse(rule.hasText("첫 대화 만들기"))

        // Even with the feature shown, the server's 402 turns the list into the same notice, not an error line.
        val available = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        runBlocking { loadChats(model, mutableStateOf(emptyList()), available, error, mutableStateOf(false)) }
        assertFalse(available.value)
        assertNull(error.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theFirstQuestionCreatesTheChatStreamsTheAnswerAndTakesItsTitle() {
        val model = member("member1")
        // The new chat comes back only once Enter has been pressed twice.
        val held = CompletableDeferred<Unit>()
        // The HttpSend interceptor executes every request. For POST /v1/ai/chat only, it then
        // suspends until held is completed; all other calls pass at once.
        model.api.http.plugin(HttpSend).intercept { request ->
            execute(request).also { if (request.method == HttpMethod.Post && request.url.encodedPath == "/v1/ai/chat") held.await() }
        }
        rule.setContent { AiChatScreen(model, null) {} }
        // The screen starts under the 새 대화 title and, once done arrives, replaces it with the
        // first question.
        rule.waitForText("새 대화")
        // Enter sends; a second Enter while the chat is being made asks nothing more.
        rule.onNode(hasSetTextAction()).performTextInput("물은 하루에 얼마나 마셔야 하나요?")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter); pressKey(Key.Enter) }
        // Released after both key presses. The answer must still count this as the first question,
        // so the second Enter sent nothing.
        held.complete(Unit)
        rule.waitForText("「물은 하루에 얼마나 마셔야 하나요?」에 대해 물어보셨네요.", substring = true)
        rule.waitForText("이 대화에서 1번째 질문이에요. 오늘 남은 질문은 4번이에요.", substring = true)
        // The title comes with `done`.
        rule.settleUntil { !rule.hasText("새 대화") }
        val chats = runBlocking { model.ai.chats() }.list
        // The new chat is listed ahead of the seeded one, titled by its question.
        assertEquals(listOf("물은 하루에 얼마나 마셔야 하나요?", "걷기 습관"), chats.map { it.title })
    }

    @Test
    fun stopKeepsWhatArrivedAndEndsTheAnswer() {
        val model = member("member1")
        // single() relies on member1 having exactly one chat in the seed.
        val chat = runBlocking { model.ai.chats() }.list.single()
        show { AiChatScreen(model, chat) {} }
        awaitLoaded("걷기 습관을 어떻게 들일까요?")
        // The stand-in's answer repeats the question's longest word: a long one keeps it streaming for about two seconds.
        ask("잠을 잘 자려면 무엇을 해야 하나요? " + "쿨쿨".repeat(250))
        // Stop is pressed as soon as the opening of the answer has arrived.
        rule.waitForText("「잠을", substring = true)
        rule.onNodeWithContentDescription("중단").performClick()
        // The field takes a new question at once; the rest of the answer never shows.
        rule.settleUntil { rule.onAllNodesWithContentDescription("보내기").fetchSemanticsNodes().isNotEmpty() }
        // Sleeping 2.5 s outlasts the roughly 2 s stream, so any late text would have arrived. The
        // closing quota line must then be absent while the opening stays.
        Thread.sleep(2_500)
        rule.waitForIdle()
        assertFalse(rule.hasText("오늘 남은 질문은", substring = true))
        assertTrue(rule.hasText("「잠을", substring = true))
    }

    @Test
    fun reopensAChatWithItsHistoryContinuesItAndShowsTheQuotaNoticeWhenItRunsOut() {
        val model = member("member1")
        val chat = runBlocking { model.ai.chats() }.list.single()
        // Changing shown composes a fresh AiChatScreen through key(shown).
        var shown by mutableStateOf<AiChat?>(chat)
        show { key(shown) { AiChatScreen(model, shown) {} } }
        awaitLoaded("걷기 습관을 어떻게 들일까요?")
        rule.waitForText("매일 같은 시간에 짧게 시작해 보세요. 10분부터 늘려 가면 부담이 적어요.")
        // member1 may ask five questions a day.
        for (n in 1..5) {
            ask("${n}번째로 묻는 질문이에요")
            rule.waitForText("이 대화에서 ${n + 1}번째 질문이에요. 오늘 남은 질문은 ${5 - n}번이에요.", substring = true)
        }
        // The list follows the answer to its last line.
        rule.onNodeWithText("이 대화에서 6번째 질문이에요. 오늘 남은 질문은 0번이에요.").assertIsDisplayed()
        // A sixth question exceeds the daily five. The quota notice appears, and the question
        // itself stays on screen.
        ask("한 번 더 물어봐도 될까요?")
        rule.waitForText("이번 기간에 쓸 수 있는 AI 사용량을 다 썼어요. 다음 기간에 다시 쓸 수 있어요.")
        rule.waitForText("한 번 더 물어봐도 될까요?")

        // Reopened, the chat shows what was asked in it.
        shown = runBlocking { model.ai.chats() }.list.single()
        // Reloaded from the server, the chat shows the questions asked above, and the quota notice
        // is not part of that history.
        awaitLoaded("5번째로 묻는 질문이에요")
        assertFalse(rule.hasText("이번 기간에 쓸 수 있는 AI 사용량을 다 썼어요. 다음 기간에 다시 쓸 수 있어요."))
    }
}

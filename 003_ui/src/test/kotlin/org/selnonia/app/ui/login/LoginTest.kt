/*
 * Covers the login screen and what it sets up, each test against its own stub server. The tests
 * check that the button stays off until both fields are filled and that the server's message for a
 * wrong password is shown. They also check that the keep-login choice is written on every login
 * and that development settings fill in the form and follow a link by themselves. The last test
 * checks that a server demanding a newer version leads to the update screen. `logIn` fills the
 * form through text replacement, so it can run again after a logout without stacking text onto
 * what the fields already hold.
 */
package org.selnonia.app.ui.login

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.AppSettings
import org.selnonia.app.ui.LoginPersistence
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
import org.selnonia.app.ui.settleUntil
import org.selnonia.app.ui.waitForText

class LoginTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = startStub()

    @After
    fun stop() = stub.stop()

    @Test
    fun logsInAndShowsTheServersMessageOnAWrongPassword() {
        val model = stub.model()
        rule.setContent { MainApp(model) }
        // With both fields empty, the button is disabled.
        rule.onNodeWithText("로그인").assertIsNotEnabled()
        // 한쪽만 채워도 단추는 꺼진 채다.
        rule.onNodeWithText("아이디").performTextInput("member1")
        rule.onNodeWithText("로그인").assertIsNotEnabled()
        rule.onNodeWithText("비밀번호").performTextInput("wrong")
        // Clearing the id while the password is filled disables the button again, which shows that
        // both fields are required, not just the last one edited.
        rule.onNodeWithText("아이디").performTextClearance()
        rule.onNodeWithText("로그인").assertIsNotEnabled()
        rule.onNodeWithText("아이디").performTextInput("member1")
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("아이디 또는 비밀번호가 맞지 않습니다.")
        // Replacement rather than input, so the correct password is not appended to "wrong".
        rule.onNodeWithText("비밀번호").performTextReplacement(PASSWORD)
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("님, 안녕하세요.", substring = true)
    }

    @Test
    fun theKeepChoiceReachesThePersistenceOnEveryLogin() {
        // The persistence starts as true, so reading false after a login proves that the login
        // wrote it.
        val persistence = object : LoginPersistence { override var remember = true }
        val model = stub.model(settings = AppSettings(updateUrl = "https://app.example", loginPersistence = persistence))
        rule.setContent { MainApp(model) }
        // 체크하지 않은 로그인은 지난번 선택(true)을 끈다.
        logIn()
        rule.waitForText("님, 안녕하세요.", substring = true)
        // The checkbox was left unticked, so the login overwrote the earlier true.
        assertFalse(persistence.remember)
        runBlocking { model.logout() }
        // After logout, the login screen with its keep-login checkbox is back.
        rule.waitForText("로그인 유지")
        // Ticking the box before the second login makes that login store true.
        rule.onNodeWithText("로그인 유지").performClick()
        logIn()
        rule.waitForText("님, 안녕하세요.", substring = true)
        assertTrue(persistence.remember)
    }

    @Test
    fun aDevelopmentRunPrefillsSubmitsAndOpensItsLink() {
        // The development settings fill in the id and password, submit them without a click, and
        // then open the given link.
        val model = stub.model(
            settings = AppSettings(
                updateUrl = "https://app.example",
                devUser = "member1",
                devPassword = PASSWORD,
                devAutoLogin = true,
                devOpenUrl = "https://linkhub.example/board/free",
            ),
        )
        rule.setContent { MainApp(model) }
        // 링크의 게시판 목록(이름 대신 키가 제목).
        rule.waitForText("free", timeoutMillis = 30_000)
        // The model is logged in as the prefilled user, so the screen above was reached after an
        // automatic login.
        assertEquals("member1", model.username)
    }

    @Test
    fun anOldVersionShowsTheUpdateScreenWhoseButtonOpensTheUpdateAddress() {
        // A second stub whose minimum version is 9.0.0, above the app's own version; `@After`
        // stops only the class's stub, so the `finally` stops this one even when the test fails.
        val strict = startStub(settings = StubSettings(minVersion = "9.0.0"))
        try {
            val opened = mutableListOf<String>()
            // Records each URI instead of opening it, and is provided through `LocalUriHandler` so
            // that the update button uses it.
            val recorder = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
            val model = strict.model()
            rule.setContent { CompositionLocalProvider(LocalUriHandler provides recorder) { MainApp(model) } }
            logIn()
            rule.waitForText("업데이트가 필요해요")
            rule.onNodeWithText("업데이트").performClick()
            rule.settleUntil { opened.isNotEmpty() }
            // Exactly one address was opened, and it is the update address.
            assertEquals(listOf("https://app.example"), opened)
        } finally {
            strict.stop()
        }
    }

    /**
     * Waits for the id field first, because the login screen may not be composed yet, for example
     * right after a logout; the keep-login checkbox is left as it is.
     */
    private fun logIn() {
        rule.waitForText("아이디")
        rule.onNodeWithText("아이디").performTextReplacement("member1")
        rule.onNodeWithText("비밀번호").performTextReplacement(PASSWORD)
        rule.onNodeWithText("로그인").performClick()
    }
}

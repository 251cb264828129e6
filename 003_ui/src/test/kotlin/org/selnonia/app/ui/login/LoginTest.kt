package org.selnonia.app.ui.login

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.MainApp
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model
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
        rule.onNodeWithText("로그인").assertIsNotEnabled()
        rule.onNodeWithText("아이디").performTextInput("member1")
        rule.onNodeWithText("비밀번호").performTextInput("wrong")
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("아이디 또는 비밀번호가 맞지 않습니다.")
        rule.onNodeWithText("비밀번호").performTextReplacement(PASSWORD)
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("님, 안녕하세요.", substring = true)
    }
}

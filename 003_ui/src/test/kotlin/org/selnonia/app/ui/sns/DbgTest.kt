package org.selnonia.app.ui.sns

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.waitForText

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DbgTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun a() {
        val stub = startStub()
        rule.showSns(stub.member("member1"))
        rule.waitForText("SNS", timeoutMillis = FIRST)
        Thread.sleep(2000)
        stub.stop()
    }

    @Test
    fun b() {
        val stub = startStub()
        rule.showSns(stub.member("newbie"))
        rule.waitForText("첫 프로필 만들기", timeoutMillis = FIRST)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ab")
        try { rule.waitForText("영문 소문자·숫자·밑줄로 4~15자여야 해요.") } finally {
        java.io.File("/tmp/sns2-dbg/tree2.txt").writeText(rule.onRoot().printToString(maxDepth = 30)) }
        stub.stop()
    }
}

package org.selnonia.app.ui.mypage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.model

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ScratchAimy2Test {
    @get:Rule
    val rule = if (System.getenv("EFX") != null) createComposeRule(kotlinx.coroutines.Dispatchers.Main) else createComposeRule()
    private val stub = startStub()

    @Test
    fun direct() {
        val model = stub.model().also { runBlocking { it.login("member1", PASSWORD); it.refreshAccount() } }
        var worst = 0L
        repeat(300) {
            val t0 = System.currentTimeMillis()
            runBlocking { kotlinx.coroutines.withTimeout(20_000) { model.boards.blocks(); model.chat.blocks(); model.sns.blocks() } }
            worst = maxOf(worst, System.currentTimeMillis() - t0)
            Thread.sleep(20)
        }
        println("DBG direct worst $worst ms")
    }

    @Test
    fun reopen() {
        val model = stub.model().also { runBlocking { it.login("member1", PASSWORD); it.refreshAccount() } }
        var opened by mutableIntStateOf(0)
        rule.setContent { key(opened) { BlockedAccountsScreen(model) {} } }
        repeat(40) { i ->
            opened++
            val t0 = System.currentTimeMillis()
            var polls = 0
            while (rule.onAllNodesWithText("차단한 회원이 없어요.").fetchSemanticsNodes().size < 3) {
                polls++
                if (System.currentTimeMillis() - t0 > 5000) { println("DBG TREE " + Thread.getAllStackTraces().map { (t, st) -> t.name + ": " + st.take(20).joinToString(" <- ") }.joinToString("\nDBGT ")); break }
                if (System.getenv("ADV") != null) rule.mainClock.advanceTimeByFrame(); rule.waitForIdle(); Thread.sleep(50)
            }
            println("DBG " + rule.onAllNodesWithText("불러오는 중…").fetchSemanticsNodes().size + " $i loaded after ${System.currentTimeMillis() - t0} ms, $polls polls")
            Thread.sleep(100)
        }
    }
}

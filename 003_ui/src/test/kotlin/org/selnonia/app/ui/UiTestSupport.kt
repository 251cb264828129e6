/*
 * Shared helpers for the UI tests. One builds an AppModel wired to a running stub server. The
 * others poll the Compose test rule in wall-clock time until some text or condition appears.
 * settleUntil is the base loop, and waitForText and hasText build on it, so every wait alternates
 * waitForIdle, a condition check and a 50 ms sleep.
 */
package org.selnonia.app.ui

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.selnonia.app.shared.ClientInfo
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.TtcApp
import org.selnonia.app.shared.currentPlatform
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.shared.storage.SecureStore
import org.selnonia.app.stub.RunningStub

/**
 * The password every test here logs in with, for member1, member2 and newbie alike.
 */
const val PASSWORD = "pass1234"

/** The model as the desktop host builds it, against the stand-in. */
fun RunningStub.model(
    store: SecureStore = MemorySecureStore(),
    settings: AppSettings = AppSettings(updateUrl = "https://app.example"),
    version: String = "1.0.1",
): AppModel = AppModel(TtcApi(baseUrl, ClientInfo(TtcApp.MAIN, currentPlatform(), version), store), settings)

/** Waits in real time, letting the UI settle between looks, until [condition] holds. */
fun ComposeContentTestRule.settleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The deadline is fixed once at the start. With the default 10_000 ms, a wait begun at time T
    // keeps retrying until the clock reaches T + 10 000.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        waitForIdle()
        if (condition()) return
        // The condition is checked before the deadline, so one last look always happens even when
        // waitForIdle ran past the end. check throws IllegalStateException, which fails the test.
        check(System.currentTimeMillis() < end) { "condition still not met after $timeoutMillis ms" }
        Thread.sleep(50)
    }
}

/** Waits until some node shows [text]. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    settleUntil(timeoutMillis) { hasText(text, substring) }

/**
 * True when at least one node in the merged tree matches. With substring = true, a partial match
 * also counts.
 */
fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/*
 * Shared helpers for the shared-module tests: a TtcApi bound to a running stub server over an
 * in-memory store by default, a login with the common password, a counter for token refreshes, and
 * a main dispatcher for code that resumes on Main. countRefreshes wraps the session's refresher
 * and counts each call before delegating to the captured original, so refresh behaviour stays the
 * same.
 */
package org.selnonia.app.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.setMain
import org.selnonia.app.shared.auth.AuthTokens
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.shared.storage.SecureStore
import org.selnonia.app.stub.RunningStub

/** The desktop client as AppModel's host builds it. */
val testClient = ClientInfo(TtcApp.MAIN, currentPlatform(), "1.0.1")

const val PASSWORD = "pass1234"

fun RunningStub.api(store: SecureStore = MemorySecureStore(), client: ClientInfo = testClient) =
    TtcApi(baseUrl, client, store)

suspend fun RunningStub.login(username: String): TtcApi = api().also { it.login(username, PASSWORD) }

/** Counts the exchanges of held tokens for new ones. */
fun TtcApi.countRefreshes(): () -> Int {
    var count = 0
    val exchange = session.refresher
    session.refresher = { tokens: AuthTokens, deviceId: String -> count++; exchange(tokens, deviceId) }
    return { count }
}

/**
 * Gives the JVM a main dispatcher, as the desktop has one. Never reset: AiChatApi.ask's coroutine still finishes on
 * Main after it has handed on its last event.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun useTestMain() = Dispatchers.setMain(Dispatchers.Unconfined)

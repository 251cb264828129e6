/*
 * Runs TtcApi's sign-in flows against two local stub servers started once for the class. One
 * issues 900-second tokens and the other 30-second tokens, and both set minimum version 1.0.0,
 * below testClient's 1.0.1. The tests cover login with profile and features, and refused and
 * anonymous calls that never refresh. They also cover refresh near expiry with a new client
 * resuming from the same store, logout revoking tokens held by a copy, and the 426 update-required
 * signal.
 */
package org.selnonia.app.shared

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.stub.RunningStub
import org.selnonia.app.stub.StubSettings
import org.selnonia.app.stub.startStub

/** Sign-in jobs of [TtcApi] against the stand-in server. */
class TtcApiTest {
    companion object {
        lateinit var stub: RunningStub

        // Access tokens live 30 s, inside the client's 60 s margin, so every authorized call refreshes first.
        lateinit var shortStub: RunningStub

        @BeforeClass @JvmStatic
        fun start() {
            stub = startStub(0, StubSettings(tokenSeconds = 900, minVersion = "1.0.0"))
            shortStub = startStub(0, StubSettings(tokenSeconds = 30, minVersion = "1.0.0"))
        }

        @AfterClass @JvmStatic
        fun stop() {
            stub.stop()
            shortStub.stop()
        }
    }

    @Test
    fun logsInAndLoadsProfileAndFeatures() = runBlocking {
        val store = MemorySecureStore()
        val api = stub.api(store)
        val tokens = api.login(" member1 ", PASSWORD)
        assertEquals(AuthState.LoggedIn(tokens.accountId, "member1"), api.session.state.value)
        // login also writes the bundle to the given store under app main, where leftover finds it
        // without a session.
        assertEquals(tokens.accessToken, AuthSession.leftover(store, "main")?.accessToken)

        val me = api.me()
        assertEquals(tokens.accountId, me.id)
        assertEquals("member1", me.username)
        assertFalse(me.staff)
        assertFalse(api.features().staff)

        // staff is a second account whose profile and features differ: the staff flag is set and
        // ai.chat is present.
        val staff = stub.login("staff")
        assertTrue(staff.me().staff)
        assertTrue(staff.features().has("ai.chat"))
        // A supported version never sets updateRequired.
        assertFalse(api.updateRequired.value)
    }

    @Test
    fun refusedLoginAndAnonymousCallsAreNotRetried() = runBlocking {
        val api = stub.api()
        val refreshes = api.countRefreshes()
        // A wrong password is a 401 on an unauthenticated call, and so is me() with no tokens;
        // neither may trigger a refresh.
        assertEquals(401, assertFailsWith<ApiException> { api.login("member1", "wrong") }.status)
        assertEquals(AuthState.LoggedOut, api.session.state.value)
        assertEquals(401, assertFailsWith<ApiException> { api.me() }.status)
        assertEquals(0, refreshes())
    }

    @Test
    fun refreshesTokensNearExpiryAndARememberedSessionCarriesOn() = runBlocking {
        val store = MemorySecureStore()
        val api = shortStub.api(store)
        val first = api.login("member2", PASSWORD)
        val refreshes = api.countRefreshes()
        assertEquals("member2", api.me().username)
        // With 30-second tokens, the first authorized call refreshes once, and the server rotates
        // both tokens.
        assertEquals(1, refreshes())
        val rotated = api.session.current!!
        assertNotEquals(first.accessToken, rotated.accessToken)
        assertNotEquals(first.refreshToken, rotated.refreshToken)

        // A new client on the same store starts signed in and keeps refreshing with the rotated bundle.
        val next = shortStub.api(store)
        assertEquals(AuthState.LoggedIn(first.accountId, "member2"), next.session.state.value)
        assertEquals("member2", next.me().username)
        // The device id comes from the shared store, so both clients report the same one.
        assertEquals(api.session.deviceId, next.session.deviceId)
    }

    @Test
    fun logoutEndsTheServerSessionAndACopyOfItsTokensSignsOut() = runBlocking {
        val store = MemorySecureStore()
        val api = stub.api(store)
        val tokens = api.login("member1", PASSWORD)
        // copy keeps the same tokens in its own in-memory store, so logging out api cannot clear
        // them locally; only the server can refuse them.
        val copy = stub.api().apply { session.save(tokens) }

        api.logout()
        assertEquals(AuthState.LoggedOut, api.session.state.value)
        // Logout also removes the bundle from the store.
        assertNull(store.get(AuthSession.TOKENS_KEY))

        // The revoked access token gets a 401, and the one refresh it earns is refused too.
        val refreshes = copy.countRefreshes()
        assertEquals(401, assertFailsWith<ApiException> { copy.me() }.status)
        assertEquals(1, refreshes())
        assertEquals(AuthState.LoggedOut, copy.session.state.value)
    }

    @Test
    fun oldVersionRaisesUpdateRequired() = runBlocking {
        val old = testClient.copy(version = "0.9.0")
        val plain = stub.api(client = old)
        // The version check applies before any token exists: login itself gets 426 and sets
        // updateRequired.
        assertEquals(426, assertFailsWith<ApiException> { plain.login("member1", PASSWORD) }.status)
        assertTrue(plain.updateRequired.value)

        val tokens = stub.login("member1").session.current!!
        val authorized = stub.api(client = old).apply { session.save(tokens) }
        assertEquals(426, assertFailsWith<ApiException> { authorized.me() }.status)
        assertTrue(authorized.updateRequired.value)
    }
}

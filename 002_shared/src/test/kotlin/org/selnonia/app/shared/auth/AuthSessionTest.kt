/*
 * Unit-tests AuthSession over an in-memory store with a fixed clock, now, and an injected
 * refresher, so no server is involved. jwt builds a token whose payload holds only exp, which lets
 * each test place expiry relative to now. The tests cover a remembered bundle, clear sparing
 * another session's bundle, and refresh only near expiry. They also cover a rejected refresh that
 * signs out or adopts a same-account bundle, and refusing another account's bundle.
 */
package org.selnonia.app.shared.auth

import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.storage.MemorySecureStore
import org.selnonia.app.shared.storage.SecureStore

class AuthSessionTest {

    private val now = 1_000_000L

    /**
     * Header and signature are fixed text; the tests vary only the base64url payload.
     */
    private fun jwt(exp: Long) = "h." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"exp":$exp}""".toByteArray()) + ".s"

    private fun tokens(access: String, refresh: String = "r1", account: Long = 1) =
        AuthTokens(account, "member1", access, refresh)

    /**
     * The default refresher fails the test, so an unexpected exchange shows up at once.
     */
    private fun session(store: SecureStore, refresher: suspend (AuthTokens, String) -> AuthTokens = { t, _ -> error("no refresh for $t") }) =
        AuthSession(store, "main") { now }.also { it.refresher = refresher }

    @Test
    fun rememberedBundleSignsInTheNextSession() {
        val store = MemorySecureStore()
        val first = session(store)
        first.save(tokens("a1"))

        val next = session(store)
        assertEquals(AuthState.LoggedIn(1, "member1"), next.state.value)
        // The loaded bundle carries the app name the session was built with.
        assertEquals(tokens("a1").copy(app = "main"), next.current)
        assertEquals(first.deviceId, next.deviceId)
        assertEquals("a1", AuthSession.leftover(store, "main")?.accessToken)
        // leftover is keyed by app, so the same store has nothing for sns.
        assertNull(AuthSession.leftover(store, "sns"))

        next.clear()
        assertEquals(AuthState.LoggedOut, next.state.value)
        assertEquals(AuthState.LoggedOut, session(store).state.value)
        // clear keeps the device id, so later sessions reuse it.
        assertEquals(first.deviceId, session(store).deviceId)
    }

    @Test
    fun clearKeepsABundleAnotherSessionSaved() {
        val store = MemorySecureStore()
        val mine = session(store).apply { save(tokens("a1", "r1")) }
        session(store).save(tokens("a2", "r2"))
        mine.clear()
        assertEquals("a2", session(store).accessToken)
        // An unreadable stored bundle counts as none.
        store.put(AuthSession.TOKENS_KEY, "{broken")
        assertEquals(AuthState.LoggedOut, session(store).state.value)
    }

    @Test
    fun refreshesOnlyAccessTokensCloseToExpiry() = runBlocking {
        var calls = 0
        val store = MemorySecureStore()
        val s = session(store) { t, deviceId ->
            calls++
            assertEquals(store.get(AuthSession.DEVICE_KEY), deviceId)
            t.copy(accessToken = jwt(now + 3600), refreshToken = "r2")
        }
        // now+61 lies just beyond the 60-second margin, and an opaque token has no readable exp;
        // neither is exchanged.
        s.save(tokens(jwt(now + 61)))
        assertEquals(jwt(now + 61), s.validAccessToken())
        s.save(tokens("opaque"))
        assertEquals("opaque", s.validAccessToken())
        assertEquals(0, calls)

        // now+60 falls inside the margin: one exchange, whose rotated r2 is stored for the next
        // session.
        s.save(tokens(jwt(now + 60)))
        assertEquals(jwt(now + 3600), s.validAccessToken())
        assertEquals(1, calls)
        assertEquals("r2", session(store).current?.refreshToken)
        // A caller whose token was already replaced gets the new one without another exchange.
        assertEquals(jwt(now + 3600), s.refresh(jwt(now + 60)))
        assertEquals(1, calls)
    }

    @Test
    fun rejectedRefreshSignsOutUnlessAnotherBundleIsStored() = runBlocking {
        val store = MemorySecureStore()
        var status = 401
        var onRefresh = {}
        val s = session(store) { _, _ -> onRefresh(); throw ApiException(status, "no") }
        s.save(tokens("a1", "r1"))
        // A 401 with this session's bundle still stored signs out: refresh returns null and the
        // stored bundle is gone.
        assertNull(s.refresh("a1"))
        assertEquals(AuthState.LoggedOut, s.state.value)
        assertNull(store.get(AuthSession.TOKENS_KEY))

        // Another session of the same account rotated the stored bundle: taken over without an exchange.
        s.save(tokens("a1", "r1"))
        store.put(AuthSession.TOKENS_KEY, """{"accountId":1,"username":"member1","accessToken":"a9","refreshToken":"r9"}""")
        assertEquals("a9", s.refresh("a1"))
        // ...and so is one stored while this session's refresh was being rejected.
        s.save(tokens("a1", "r1"))
        status = 403
        onRefresh = { store.put(AuthSession.TOKENS_KEY, """{"accountId":1,"username":"member1","accessToken":"a8","refreshToken":"r8"}""") }
        // 403 counts as a rejection too, and the store is read after the failed exchange, so the
        // a8 bundle written during it is adopted with its r8.
        assertEquals("a8", s.refresh("a1"))
        assertEquals("r8", s.current?.refreshToken)

        // Any other failure propagates and keeps the tokens.
        status = 500
        onRefresh = {}
        s.save(tokens("a1", "r1"))
        assertEquals(500, assertFailsWith<ApiException> { s.refresh("a1") }.status)
        assertEquals("a1", s.accessToken)
    }

    @Test
    fun neverRefreshesWithAnotherAccountsBundle() = runBlocking {
        val store = MemorySecureStore()
        val s = session(store) { t, _ -> error("refreshed ${t.accountId}") }
        s.save(tokens("a1", "r1", account = 1))
        store.put(AuthSession.TOKENS_KEY, """{"accountId":2,"username":"member2","accessToken":"b1","refreshToken":"q1"}""")
        // The stored bundle belongs to account 2, so it is not adopted, and the refresher, which
        // would fail the test, is not called either.
        assertNull(s.refresh("a1"))
    }
}

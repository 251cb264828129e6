/*
 * Checks SessionStore, the SecureStore that AuthSession is built on for the desktop. It holds the
 * token bundle for the running process and mirrors it to the disk store only while remember is on.
 * restart builds a new store and session over the same disk, as the next launch would, so whatever
 * restart sees is what survived.
 */
package org.selnonia.app.desktop

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.auth.AuthTokens
import org.selnonia.app.shared.storage.MemorySecureStore

class SessionStoreTest {
    private val tokens = AuthTokens(1, "member1", "access", "refresh")

    /** What the next start sees: a new store and session over the same disk, as main() builds them. */
    private fun restart(disk: MemorySecureStore) = SessionStore(disk).let { it to AuthSession(it, "main") }

    @Test
    fun aLoginOutlivesTheRunOnlyWhileRememberIsOn() {
        val disk = MemorySecureStore()
        val (store, session) = restart(disk)
        // A store over an empty disk starts with remember off.
        assertFalse(store.remember)
        session.save(tokens)
        // 끈 채: 이번 실행에서만 쓰이고 디스크에는 없다(기기 ID 같은 다른 값은 그대로 남는다).
        assertTrue(store.get(AuthSession.TOKENS_KEY) != null)
        assertNull(disk.get(AuthSession.TOKENS_KEY))
        assertEquals(session.deviceId, disk.get(AuthSession.DEVICE_KEY))
        assertEquals(AuthState.LoggedOut, restart(disk).second.state.value)

        // 켜면 지금 토큰이 곧바로 디스크에 쓰이고, 다음 시작은 로그인된 채로 연다.
        store.remember = true
        val (next, nextSession) = restart(disk)
        // remember is itself kept on disk, so the new store reads it back as on.
        assertTrue(next.remember)
        assertEquals(AuthState.LoggedIn(1, "member1"), nextSession.state.value)

        // 다시 끄면 디스크의 토큰을 지운다; 지금 실행의 토큰은 메모리에 남는다.
        store.remember = false
        assertNull(disk.get(AuthSession.TOKENS_KEY))
        assertTrue(store.get(AuthSession.TOKENS_KEY) != null)
        assertEquals(AuthState.LoggedOut, restart(disk).second.state.value)
    }

    @Test
    fun removingTheTokensClearsBothLayers() {
        val disk = MemorySecureStore()
        val store = SessionStore(disk).apply { remember = true }
        store.put(AuthSession.TOKENS_KEY, "blob")
        // With remember on, remove must reach both layers; clearing only memory would let the next
        // start sign in again.
        store.remove(AuthSession.TOKENS_KEY)
        assertNull(store.get(AuthSession.TOKENS_KEY))
        assertNull(disk.get(AuthSession.TOKENS_KEY))
    }
}

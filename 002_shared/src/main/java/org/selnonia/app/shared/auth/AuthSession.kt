package org.selnonia.app.shared.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.storage.SecureStore

/**
 * Owner of the auth token bundle.
 *
 * In-memory tokens are loaded once from [store] at construction and written
 * back on [save]. Expiry is read from the access token's `exp` claim and
 * compared against [now]; refreshes are serialized by a mutex.
 *
 * When [appCode] is set, it is stamped on every bundle this session saves.
 */
class AuthSession(
    private val store: SecureStore,
    private val appCode: String? = null,
    private val now: () -> Long = { Clock.System.now().epochSeconds },
) {
    /** Exchanges the held tokens for a new bundle; must be set before [refresh] is used. */
    lateinit var refresher: suspend (AuthTokens, deviceId: String) -> AuthTokens

    private val mutex = Mutex()
    // This must come before _state because properties initialize in order, so the initial state
    // reflects the stored bundle.
    private var tokens: AuthTokens? = stored()

    private val _state = MutableStateFlow(stateOf(tokens))
    val state: StateFlow<AuthState> = _state.asStateFlow()

    // Generated once and persisted, so later sessions on this store send the same id.
    val deviceId: String = store.get(DEVICE_KEY)
        ?: Uuid.random().toString().also { store.put(DEVICE_KEY, it) }

    val accessToken: String?
        get() = tokens?.accessToken

    val current: AuthTokens?
        get() = tokens

    fun save(newTokens: AuthTokens) {
        // stamp this app's code on what is persisted, falling back to the bundle's own
        val stamped = newTokens.copy(app = appCode ?: newTokens.app)
        tokens = stamped
        store.put(TOKENS_KEY, apiJson.encodeToString(AuthTokens.serializer(), stamped))
        _state.value = stateOf(stamped)
    }

    fun clear() {
        val mine = tokens
        tokens = null
        // only drop the stored bundle if it still carries our refresh token,
        // or if there is nothing to compare
        val kept = stored()
        // Another session may have saved a newer bundle since this one loaded, and removing it
        // would sign that session out too.
        if (kept == null || mine == null || kept.refreshToken == mine.refreshToken) {
            store.remove(TOKENS_KEY)
        }
        _state.value = AuthState.LoggedOut
    }

    /** Decodes the persisted bundle; null when it is missing or unreadable. */
    private fun stored(): AuthTokens? = store.get(TOKENS_KEY)?.let {
        // Unreadable JSON counts as no bundle rather than failing construction.
        runCatching { apiJson.decodeFromString(AuthTokens.serializer(), it) }.getOrNull()
    }

    /** Takes tokens into memory and state without persisting them. */
    private fun adopt(newTokens: AuthTokens) {
        tokens = newTokens
        _state.value = stateOf(newTokens)
    }

    /**
     * Access token, refreshed first when it expires within [marginSeconds];
     * null when there is no session or it could not be recovered.
     */
    suspend fun validAccessToken(marginSeconds: Long = 60): String? {
        val access = accessToken ?: return null
        // A token without a readable exp is returned as is and never refreshed here.
        val exp = Jwt.expiresAtSeconds(access) ?: return access
        // With exp 1000, now 950 and margin 60, only 50 seconds remain, so it refreshes.
        return if (exp - now() > marginSeconds) access else refresh(access)
    }

    /** Rotates the refresh token under the lock; returns the new access token or null. */
    suspend fun refresh(failed: String?): String? = mutex.withLock {
        val held = tokens ?: return@withLock null

        // adopt a different bundle from storage before exchanging
        val adopted = stored()?.takeIf { it.refreshToken != held.refreshToken }
            ?.also { adopt(it) }
        // never spend one account's token on another's refresh
        val current = adopted ?: held
        if (current.accountId != held.accountId) return@withLock null
        // Another caller already refreshed after this token failed, so its result is reused
        // without a network call.
        if (failed != null && current.accessToken != failed) {
            return@withLock current.accessToken // already rotated to something newer
        }
        try {
            val fresh = refresher(current, deviceId)
            // Persisting before returning lets other sessions adopt the rotated bundle from
            // storage.
            save(fresh)
            fresh.accessToken
        } catch (e: ApiException) {
            // Only these statuses count as a rejected token; other failures propagate and leave
            // the held tokens as they are.
            if (e.status != 401 && e.status != 400 && e.status != 403) throw e
            // rejected: adopt a different stored bundle if there is one,
            // otherwise sign out
            val stillHold = stored()?.takeIf { it.refreshToken != current.refreshToken }
            if (stillHold != null) {
                adopt(stillHold)
                // The other bundle stays adopted, but its token is returned only when it belongs
                // to the same account.
                stillHold.takeIf { it.accountId == current.accountId }?.accessToken
            } else {
                clear()
                null
            }
        }
    }

    private fun stateOf(t: AuthTokens?) = t?.let { AuthState.LoggedIn(it.accountId, it.username) }
        ?: AuthState.LoggedOut

    companion object {
        const val TOKENS_KEY = "ttc.auth.tokens"
        const val DEVICE_KEY = "ttc.device.id"

        /**
         * Read-only look at the stored bundle; returned only when it carries
         * no app stamp or the given [appCode].
         */
        fun leftover(store: SecureStore, appCode: String): AuthTokens? =
            store.get(TOKENS_KEY)?.let {
                runCatching { apiJson.decodeFromString(AuthTokens.serializer(), it) }.getOrNull()
            }?.takeIf { it.app == null || it.app == appCode }
    }
}

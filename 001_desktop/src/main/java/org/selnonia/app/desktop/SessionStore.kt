package org.selnonia.app.desktop

import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.storage.SecureStore
import org.selnonia.app.ui.LoginPersistence

/**
 * Desktop session persistence that honours the "remember" choice.
 *
 * All token writes land in [memory] (so the current session always has them). When [remember] is on,
 * the blob is also written through to [persistent]; when off, it is removed from [persistent] and kept
 * only in [memory], so it lasts only for the current run.
 *
 * Flipping [remember] off drops the persisted blob; flipping it on re-writes the current in-memory
 * blob so the session becomes durable immediately.
 */
class SessionStore(private val persistent: SecureStore) : SecureStore, LoginPersistence {
    private val memory = LinkedHashMap<String, String>()

    /** Initialised from whether a token blob is already persisted. */
    @Volatile
    override var remember: Boolean = persistent.get(AuthSession.TOKENS_KEY) != null
        @Synchronized set(value) {
            field = value
            if (!value) {
                persistent.remove(AuthSession.TOKENS_KEY)
            } else {
                memory[AuthSession.TOKENS_KEY]?.let { persistent.put(AuthSession.TOKENS_KEY, it) }
            }
        }

    @Synchronized
    override fun get(key: String): String? =
        if (key == AuthSession.TOKENS_KEY) memory[key] ?: persistent.get(key)?.takeIf { remember }
        else persistent.get(key)

    @Synchronized
    override fun put(key: String, value: String) {
        if (key != AuthSession.TOKENS_KEY) {
            persistent.put(key, value)
            return
        }
        memory[key] = value
        // Removing on every write with remember off keeps an older persisted blob from outliving
        // this run.
        if (remember) persistent.put(key, value) else persistent.remove(key)
    }

    @Synchronized
    override fun remove(key: String) {
        // Clears both layers so a removed token cannot reappear from the other.
        memory.remove(key)
        persistent.remove(key)
    }
}

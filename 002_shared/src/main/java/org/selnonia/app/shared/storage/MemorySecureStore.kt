package org.selnonia.app.shared.storage

/**
 * An in-memory [SecureStore] for the JVM desktop and unit tests.
 *
 * Keeps the token out of persistent storage entirely — suitable for a verification/dev run or
 * a test harness.
 */
class MemorySecureStore : SecureStore {

    /**
     * Contents live only as long as this instance; nothing is ever written to disk.
     */
    private val values = mutableMapOf<String, String>()

    override fun get(key: String): String? = values[key]

    override fun put(key: String, value: String) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }
}

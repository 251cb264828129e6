package org.selnonia.app.shared.storage

/**
 * A tiny key→value store for the OAuth refresh token and any other secret.
 *
 * No [SecureStore] implementation may persist a token in plaintext.
 */
interface SecureStore {

    /** Returns the stored value for [key], or null when absent. */
    fun get(key: String): String?

    /** Stores [value] under [key], overwriting any previous value. */
    fun put(key: String, value: String)

    /** Removes [key]. No-op when absent. */
    fun remove(key: String)
}

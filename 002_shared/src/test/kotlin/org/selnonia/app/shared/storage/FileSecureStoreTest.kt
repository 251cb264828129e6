/*
 * Checks FileSecureStore's on-disk behaviour. The constructor that takes only a name writes under
 * the user.home property, which each test points at a fresh temporary directory and restores
 * afterwards. Values end up encrypted in secure.bin. A damaged file reads as empty, a legacy
 * secure.properties file is imported once and removed, and with no key the store stays in memory.
 */
package org.selnonia.app.shared.storage

import java.io.File
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileSecureStoreTest {
    private lateinit var home: File
    private var savedHome: String? = null

    @BeforeTest
    fun setUp() {
        home = Files.createTempDirectory("ttc-home").toFile()
        savedHome = System.getProperty("user.home")
        // Redirects the home directory, so the store named test writes into the temporary folder.
        System.setProperty("user.home", home.path)
    }

    @AfterTest
    fun tearDown() {
        // Restores the property before deleting the folder, so later tests see the real home
        // again.
        System.setProperty("user.home", savedHome!!)
        home.deleteRecursively()
    }

    @Test
    fun roundTripsThroughEncryptedFile() {
        val store = FileSecureStore("test")
        store.put("ttc.auth.tokens", "secret-token-value")
        store.put("other", "x")
        store.remove("other")

        // The name passed to the constructor becomes a subfolder of .ttc under home.
        val dir = File(home, ".ttc/test")
        val bytes = File(dir, "secure.bin").readBytes()
        // ISO-8859-1 maps every byte to one char, so a plain copy of the value would show up as a
        // substring.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("secret-token-value"))
        assertTrue(File(dir, DesktopStoreKey.KEY_FILE).isFile)

        val reopened = FileSecureStore("test")
        assertEquals("secret-token-value", reopened.get("ttc.auth.tokens"))
        // The removal also survives reopening.
        assertNull(reopened.get("other"))
    }

    @Test
    fun tamperedFileReadsAsEmpty() {
        val dir = File(home, "store")
        // An explicit key is passed, so a second instance given the same key reads what the first
        // wrote.
        val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        FileSecureStore(dir, key).put("k", "v")
        assertEquals("v", FileSecureStore(dir, key).get("k"))

        val file = File(dir, "secure.bin")
        val bytes = file.readBytes()
        // Flipping the lowest bit of the last byte damages the stored data; the store then reads
        // as empty instead of throwing.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertNull(FileSecureStore(dir, key).get("k"))
    }

    @Test
    fun migratesLegacyPropertiesOnce() {
        val dir = File(home, "store").apply { mkdirs() }
        val key = SecretKeySpec(ByteArray(32) { 3 }, "AES")
        File(dir, "secure.properties").writeText("a=legacy\n")

        assertEquals("legacy", FileSecureStore(dir, key).get("a"))
        // The legacy file is gone after the first open, and the second open still finds the value,
        // so it was copied into the encrypted store.
        assertFalse(File(dir, "secure.properties").exists())
        assertEquals("legacy", FileSecureStore(dir, key).get("a"))
    }

    @Test
    fun withoutKeyNothingTouchesDisk() {
        val dir = File(home, "memory")
        val store = FileSecureStore(dir, null)
        store.put("k", "v")
        assertEquals("v", store.get("k"))
        // With a null key, values live only in memory and the directory is never created.
        assertFalse(dir.exists())
    }
}

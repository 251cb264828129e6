package org.selnonia.app.shared.storage

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A [SecureStore] persisted as an **AES-GCM encrypted** properties file, so the bytes on disk
 * are always ciphertext and access tokens are never stored in plaintext.
 *
 * The content-encryption key is resolved by [DesktopStoreKey]; a stolen `secure.bin` alone is
 * of no use without that key.
 *
 * Stored as **one GCM blob** (`secure.bin` = IV ∥ ciphertext‖tag), not a properties file: a
 * properties file protects confidentiality per-value but has no integrity over the key set, so
 * an attacker could delete or splice entries undetected. GCM's tag covers the **whole value
 * set**, so deleting or reordering any key fails authentication → the store degrades to empty.
 * A legacy `secure.properties` (the prior format) is migrated in on first read, then removed.
 *
 * @param dir directory holding the encrypted file.
 * @param key the resolved content-encryption key, or null — then the store is in-memory only
 *   and never touches disk.
 */
class FileSecureStore(
    private val dir: File,
    private val key: SecretKey?,
) : SecureStore {

    /** Standard JVM desktop app: `~/.ttc/<app>/`. */
    constructor(app: String) : this(File(System.getProperty("user.home"), ".ttc/$app"), app)

    /**
     * The key is resolved before the store loads, so the initializers below already see a non-null
     * key when one exists.
     */
    private constructor(dir: File, app: String) : this(dir, DesktopStoreKey.load(app, dir))

    private val file = File(dir, DATA_FILE)
    /**
     * Loaded once at construction, including any legacy migration; from then on the map in memory
     * is authoritative and disk is only written to.
     */
    private val props = load()

    @Synchronized
    override fun get(key: String): String? = props.getProperty(key)

    /**
     * Every put and remove rewrites and re-encrypts the whole value set, not one entry.
     */
    @Synchronized
    override fun put(key: String, value: String) {
        props.setProperty(key, value)
        flush()
    }

    @Synchronized
    override fun remove(key: String) {
        props.remove(key)
        flush()
    }

    private fun load(): Properties {
        val p = Properties()
        if (key == null) return p // memory-only path; nothing on disk
        if (file.isFile) {
            // Decrypt failure (legacy plaintext, foreign/rotated key) ⇒ treat as empty.
            runCatching { decrypt(file.readBytes()) }.getOrNull()?.let {
                p.load(it.inputStream())
            }
        }
        // One-time migration from the pre-GCM properties-file format. If present, read it
        // (plaintext legacy), merge anything `secure.bin` lacks, re-write as ciphertext, and
        // remove the legacy file so the migration runs only once.
        val legacy = File(dir, LEGACY_FILE)
        if (legacy.isFile) {
            legacy.inputStream().use { input -> Properties().apply { load(input) } }
                .forEach { k, v -> p.putIfAbsent(k, v) }
            // Saved before the delete: if the save throws, the legacy file survives and migration
            // retries on the next load.
            save(p)
            legacy.delete()
        }
        return p
    }

    private fun flush(): Unit = save(props)

    /**
     * Persist [values] as one AES-GCM blob in `secure.bin`. Whole-value GCM (not per-entry): the
     * tag covers the entire set, so any deletion/reordering of keys fails authentication on the
     * next [load] and yields an empty set instead of silently accepting a forged one. Written via
     * a same-dir temp + `ATOMIC_MOVE`, so an interrupted write can't leave a truncated
     * `secure.bin`. No-op when [key] is null (memory-only path).
     */
    private fun save(values: Properties) {
        if (key == null) return
        OwnerOnlyFiles.directory(dir)
        val plain = ByteArrayOutputStream().also { values.store(it, null) }.toByteArray()
        // The temp file sits in the same directory so ATOMIC_MOVE stays within one filesystem.
        val tmp = File(dir, "$DATA_FILE.tmp")
        DesktopStoreKey.ownerOnly(tmp) // owner-only before the ciphertext is written
        tmp.writeBytes(encrypt(plain))
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun encrypt(plain: ByteArray): ByteArray {
        // A fresh random IV on every save; GCM must never reuse an IV under the same key.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.ENCRYPT_MODE, requireNotNull(key), GCMParameterSpec(TAG_BITS, iv))
        // Layout is 12-byte IV, then ciphertext, then 16-byte tag: 100 plaintext bytes give 128
        // bytes on disk.
        return iv + c.doFinal(plain)
    }

    private fun decrypt(sealed: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORMATION)
        // The IV is read back from the first 12 bytes of the blob.
        c.init(Cipher.DECRYPT_MODE, requireNotNull(key), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        // A blob shorter than 12 bytes or with a bad tag throws here; load catches it and yields
        // an empty set.
        return c.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val DATA_FILE = "secure.bin"
        const val LEGACY_FILE = "secure.properties"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}

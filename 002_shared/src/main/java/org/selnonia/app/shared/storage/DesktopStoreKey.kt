package org.selnonia.app.shared.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Obtains the 256-bit AES key for the desktop secure store.
 *
 * macOS keeps the key in the Keychain. The `security` tool is executed without a shell through
 * [ProcessBuilder], and the secret is passed to it via stdin with `-i` so it never appears in
 * a process argument or environment.
 *
 * Other platforms fall back to a file restricted to the current user; on Windows it is kept
 * under the roaming app-data directory.
 *
 * [load] returns null when the key cannot be obtained.
 */
object DesktopStoreKey {
    /** Upper bound for a single [security] invocation, so a hanging call cannot wedge startup. */
    const val TIMEOUT_MS = 10_000L

    private const val KEY_BYTES = 32
    private const val ACCOUNT = "secure-store"

    /** Exit code of `security` when the item does not exist. */
    private const val NOT_FOUND = 44

    /** Exit code of `security` when the item already exists. */
    private const val DUPLICATE = 45

    private const val SECURITY = "/usr/bin/security"

    /**
     * Seam over the `security` CLI. The returned [Run] has a null exit code when the process
     * failed to start or to finish within [TIMEOUT_MS].
     */
    internal var security: (args: List<String>, input: String?) -> Run = { args, input ->
        run(listOf(SECURITY) + args, input, TIMEOUT_MS)
    }

    data class Run(val exit: Int?, val out: String)

    /**
     * Returns the store key, creating it on first use.
     *
     * @param app The app name; namespaces the Keychain service and the fallback file.
     * @param dataDir The caller-selected data directory used for the fallback file.
     */
    fun load(app: String, dataDir: File): SecretKey? {
        val keyFile = keyFile(app, dataDir)
        val raw = if (isMac()) fromKeychain("ttc.desktop.$app", keyFile) else fromFile(keyFile)
        return raw?.let { SecretKeySpec(it, "AES") }
    }

    /**
     * Resolves the fallback-file location for [app]. Windows uses the roaming app-data
     * directory; other platforms keep the historical data-dir location.
     */
    internal fun keyFile(
        app: String,
        dataDir: File,
        windows: Boolean = isWindows(),
        appData: String? = System.getenv("APPDATA"),
    ): File {
        val legacy = File(dataDir, KEY_FILE)
        if (!windows || appData.isNullOrBlank()) return legacy

        val moved = File(File(appData, "TTC/$app"), KEY_FILE)
        if (!moved.isFile && legacy.isFile) {
            runCatching {
                moved.parentFile.mkdirs()
                ownerOnly(moved.parentFile)
                // Created and restricted before any key bytes are copied in, so the key never sits
                // in a file with default permissions.
                ownerOnly(moved)
                Files.copy(legacy.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Re-applied because a copy with REPLACE_EXISTING may replace the file and the
                // permissions set on it.
                ownerOnly(moved)
                // Reached only after the copy and both permission steps succeeded; any exception
                // leaves the legacy file in place.
                legacy.delete()
            }
        }
        return when {
            // With neither file present the Windows location is returned, so a newly generated key
            // is written there.
            moved.isFile || !legacy.isFile -> moved
            else -> legacy // Copy failed; keep using the legacy key.
        }
    }

    @SuppressWarnings("ReturnCount")
    internal fun fromKeychain(service: String, keyFile: File): ByteArray? {
        val found = security(listOf("find-generic-password", "-s", service, "-a", ACCOUNT, "-w"), null)
        when (found.exit) {
            0 -> decode(found.out)?.let { return it }
            // Only when no item exists and no valid key file exists does execution fall through to
            // generate a key.
            NOT_FOUND -> readFile(keyFile)?.let { return it } // Never clobber an existing key.
            // Any other failure, including a `security` run that did not finish: only an existing
            // key file is used.
            else -> return readFile(keyFile)
        }

        val generated = random()
        // The item exists but holds no valid key, so it has to be updated in place.
        val corrupt = found.exit == 0
        // The secret goes through stdin (`-i`), never through the argument list.
        val command =
            buildString {
                // `-U` updates the existing item in place instead of failing with DUPLICATE.
                append(if (corrupt) "add-generic-password -U" else "add-generic-password")
                append(" -s ")
                append(service)
                append(" -a ")
                append(ACCOUNT)
                append(" -w ")
                append(encode(generated))
                append('\n')
            }
        val added = security(listOf("-i"), command)
        when (added.exit) {
            0 -> return generated
            DUPLICATE -> {
                // Another claimant created it first; read theirs (single attempt, no retry loop).
                val existing = security(listOf("find-generic-password", "-s", service, "-a", ACCOUNT, "-w"), null)
                return existing.takeIf { it.exit == 0 }?.let { decode(it.out) }
            }
            // A run that did not start or finish yields no key rather than a file fallback.
            null -> return null
            else -> return fromFile(keyFile)
        }
    }

    internal fun fromFile(keyFile: File): ByteArray? {
        readFile(keyFile)?.let { return it } // Never clobber an existing key.
        // Present but unreadable: refuse rather than rotate the key.
        if (keyFile.exists() && runCatching { keyFile.readText() }.isFailure) return null
        val generated = random()
        return runCatching {
            keyFile.parentFile.mkdirs()
            // Creates the empty file and restricts it before the key is written.
            ownerOnly(keyFile)
            keyFile.writeText(encode(generated))
            generated
        }.getOrNull()
    }

    private fun readFile(keyFile: File): ByteArray? {
        if (!keyFile.isFile) return null
        return runCatching { decode(keyFile.readText()) }.getOrNull()
    }

    /** Restricts [file] to the current user, by POSIX mode or, on Windows, by replacing its ACL. */
    fun ownerOnly(file: File) {
        // Failures here are ignored; the permission steps below then fail inside their own
        // runCatching.
        if (!file.exists()) runCatching { file.parentFile.mkdirs(); file.createNewFile() }
        val path = file.toPath()
        val posixApplied =
            runCatching {
                Files.setPosixFilePermissions(
                    path,
                    PosixFilePermissions.fromString(
                        if (file.isDirectory) "rwx------" else "rw-------",
                    ),
                )
                true
            }.getOrDefault(false)
        // On Windows the POSIX call throws, so only non-POSIX file systems reach the ACL step.
        if (posixApplied) return

        runCatching {
            // runCatching is inline, so this return leaves ownerOnly entirely when no ACL view
            // exists.
            val acl = Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return
            val owner = Files.getOwner(path)
            val builder =
                AclEntry
                    .newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(AclEntryPermission.entries.toSet())
            if (file.isDirectory) {
                // Inherit flags give files later created inside the directory the same owner-only
                // entry.
                builder.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
            }
            // The whole ACL is replaced, dropping every other entry, so only the owner keeps
            // access.
            acl.setAcl(listOf(builder.build()))
        }
    }

    /**
     * Runs a command; on failure or timeout the result has a null exit code and empty output.
     * Secret input is stdin-only.
     */
    internal fun run(
        command: List<String>,
        input: String?,
        timeoutMs: Long,
    ): Run =
        runCatching {
            val process =
                ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD) // never inherit stderr
                    .start()
            // Drain stdout eagerly so a chatty child cannot block on a full pipe buffer.
            val out =
                CompletableFuture.supplyAsync {
                    process.inputStream.bufferedReader().readText()
                }
            runCatching {
                // Stdin is closed even with no input, so the child sees end of input instead of
                // waiting.
                process.outputStream.use { if (input != null) it.write(input.toByteArray()) }
            }
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                Run(null, "")
            } else {
                val exit = process.exitValue()
                // Bounded wait so a descendant holding stdout open cannot block the read forever.
                val text =
                    runCatching { out.get(timeoutMs, TimeUnit.MILLISECONDS) }
                        .getOrDefault("")
                // Trimming drops the trailing newline that `-w` output ends with.
                Run(exit, text.trim())
            }
        }.getOrElse { Run(null, "") }

    private fun isMac(): Boolean {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        // Without an executable `security` tool, macOS uses the file fallback.
        return os.contains("mac") && File(SECURITY).canExecute()
    }

    private fun isWindows(): Boolean =
        System
            .getProperty("os.name")
            .orEmpty()
            .lowercase()
            .contains("windows")

    private fun random(): ByteArray = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }

    // Single-line base64, as stored in the key file and in the Keychain item.
    private fun encode(raw: ByteArray): String = Base64.getEncoder().encodeToString(raw)

    /**
     * Only exactly 32 decoded bytes are accepted; a 44-character base64 string with one padding
     * character decodes to 32 bytes.
     */
    private fun decode(text: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(text.trim()) }
            .getOrNull()
            ?.takeIf { it.size == KEY_BYTES }

    const val KEY_FILE = "secure.key"
}

package org.selnonia.app.shared.storage

import java.io.File

/**
 * Makes the JVM desktop / CLI **secrets directory** and the **entire tree under it** owner-only,
 * using [DesktopStoreKey.ownerOnly].
 */
object OwnerOnlyFiles {

    /** Makes [dir] owner-only, and its parent too when that is the `~/.ttc` root — no further.
     *  Creates [dir] first so it exists before its permissions are set. */
    fun directory(dir: File) {
        dir.mkdirs()
        DesktopStoreKey.ownerOnly(dir)
        // Harden the per-app root (`~/.ttc/<app>`, i.e. `dir`) and its parent (`~/.ttc`) without
        // climbing further: `~` itself is never touched.
        val appRoot = dir.absoluteFile
        // The parent is null only at a filesystem root, so there is nothing above to harden.
        val ttcRoot = appRoot.parentFile ?: return
        // Matching by name alone: a directory outside a `.ttc` parent hardens only itself.
        if (ttcRoot.name == ".ttc") DesktopStoreKey.ownerOnly(ttcRoot) // one level only; stop there
    }

    /** Secures the whole tree rooted at [dir]: the dir itself and every file/subdir recursively.
     *  Failures on individual entries are ignored. */
    fun tree(dir: File) {
        directory(dir)
        // walkTopDown also visits dir itself, and runCatching lets one failing entry not stop the
        // rest.
        dir.walkTopDown().forEach { file ->
            runCatching { DesktopStoreKey.ownerOnly(file) }
        }
    }
}

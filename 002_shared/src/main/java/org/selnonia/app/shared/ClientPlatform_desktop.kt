/*
 * Desktop versions of the platform functions, built from JVM system properties that describe the
 * operating system.
 */
package org.selnonia.app.shared

import kotlin.text.startsWith

actual fun currentPlatform(): ClientPlatform {
    val os = System.getProperty("os.name").orEmpty()
    // Any name not starting with "Mac", including Linux or a missing property read as empty,
    // counts as WINDOWS.
    return if (os.startsWith("Mac", ignoreCase = true)) ClientPlatform.MACOS else ClientPlatform.WINDOWS
}

actual fun deviceDescription(): String =
    "${System.getProperty("os.name").orEmpty()} ${System.getProperty("os.version").orEmpty()}; " +
        System.getProperty("os.arch").orEmpty()

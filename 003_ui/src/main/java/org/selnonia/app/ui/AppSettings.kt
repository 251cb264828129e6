package org.selnonia.app.ui

/**
 * Per-platform settings handed to the shared app.
 */
data class AppSettings(
    val updateUrl: String,
    val devUser: String? = null,
    val devPassword: String? = null,
    val devAutoLogin: Boolean = false,
    val devOpenUrl: String? = null,
    /** Directory for the image disk cache; null means no disk cache. */
    val imageCacheDir: String? = null,
    val loginPersistence: LoginPersistence? = null,
    val notificationPreview: NotificationPreview? = null,
)

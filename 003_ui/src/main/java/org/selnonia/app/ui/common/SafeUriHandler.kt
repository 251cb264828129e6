/*
 * Wraps a UriHandler so only web and mailto URIs reach it, trimmed; any other URI goes to
 * onBlocked unchanged.
 */
package org.selnonia.app.ui.common

import androidx.compose.ui.platform.UriHandler

/**
 * 웹 URL(http/https)과 mailto URI만 [delegate]로 열고, 그 밖의 URI는 [onBlocked]로 넘기는 경계다.
 */
class SafeUriHandler(
    private val delegate: UriHandler,
    private val onBlocked: (String) -> Unit,

    ) : UriHandler {
    override fun openUri(uri: String) {
        if (isAllowed(uri)) delegate.openUri(uri.trim()) else onBlocked(uri)
    }

    companion object {
        private val WEB_URL = Regex("""(?i)https?://[^\s\\/?#@]+(?:[/?#][^\s\\]*)?""")
        private val MAILTO = Regex("""(?i)mailto:[^\s\\/?#@:,;]+@[^\s\\/?#@:,;]+(?:\?[^\s\\]*)?""")

        fun isWebUrl(uri: String): Boolean = uri.trim().matches(WEB_URL)

        fun isMailto(uri: String): Boolean = uri.trim().matches(MAILTO)

        fun isAllowed(uri: String): Boolean = isWebUrl(uri) || isMailto(uri)
    }
}

/*
 * Pairs an upload source with its extension and MIME type; closing runs the supplied callback.
 */
package org.selnonia.app.ui.media

import org.selnonia.app.shared.file.UploadSource

internal class UploadReady(
    val extension: String,
    val mimeType: String,
    val source: UploadSource,
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    override fun close() = onClose()

    suspend fun bytes(): ByteArray = source.read(0, source.size.toInt())
}

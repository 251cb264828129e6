package org.selnonia.app.shared.file

import kotlinx.serialization.Serializable

/**
 * Thanks to these defaults, a response with only uploadId still deserializes.
 */
@Serializable
/**
 * Response to a chunked upload init: the upload id, plus the chunk size and part count,
 * which default to 0 when they are not sent.
 */
data class ChunkedSession(val uploadId: String, val chunkSize: Long = 0, val totalParts: Int = 0)

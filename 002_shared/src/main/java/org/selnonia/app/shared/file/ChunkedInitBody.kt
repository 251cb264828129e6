package org.selnonia.app.shared.file

import kotlinx.serialization.Serializable

@Serializable
/** Request body that starts a chunked upload. */
data class ChunkedInitBody(
    val fileName: String,
    val totalSize: Long,
    val chunkSize: Long,
    val category: String,
)

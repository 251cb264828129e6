/*
 * Returns base-source reads with any overlapping patch bytes copied over them, while the reported
 * size stays the base size.
 */
package org.selnonia.app.ui.media

import org.selnonia.app.shared.file.UploadSource

internal class PatchedSource(
    private val base: UploadSource,
    private val patches: List<Patch>,
) : UploadSource {
    override val size: Long get() = base.size

    override suspend fun read(offset: Long, length: Int): ByteArray {
        val result = base.read(offset, length)
        val end = offset + result.size
        // Overlay each patch onto the part of it that overlaps the bytes just read.
        for (patch in patches) {
            val from = maxOf(offset, patch.offset)
            val to = minOf(end, patch.end)
            if (from < to) {
                // Example: a read at 100 that returns 50 bytes ends at 150; a patch at 140 ending
                // at 160 copies its bytes 0 to 10 into result index 40.
                patch.bytes.copyInto(result, (from - offset).toInt(), (from - patch.offset).toInt(), (to - patch.offset).toInt())
            }
        }
        return result
    }
}

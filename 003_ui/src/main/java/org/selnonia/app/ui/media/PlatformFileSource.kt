/*
 * Reads byte ranges of a picked file on the IO dispatcher, opening a fresh buffered source for
 * each call and skipping to the offset.
 */
package org.selnonia.app.ui.media

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.size
import io.github.vinceglb.filekit.source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import org.selnonia.app.shared.file.UploadSource

internal class PlatformFileSource(
    internal val file: PlatformFile,
) : UploadSource {
    override val size: Long = file.size()

    override suspend fun read(
        offset: Long,
        length: Int,
    ): ByteArray =
        withContext(Dispatchers.IO) {
            // Clamps to the bytes left: size 100, offset 90 and length 50 give 10; an offset past
            // the end gives 0.
            val want = minOf(length.toLong(), (size - offset).coerceAtLeast(0)).toInt()

            val buf = ByteArray(want)
            file.source().buffered().use { source ->
                source.skip(offset)
                var got = 0
                while (got < want && !source.exhausted()) {
                    val n = source.readAtMostTo(buf, got, want)
                    if (n <= 0) break
                    got += n
                }
                // A read that ends early returns only the bytes it got.
                if (got == want) buf else buf.copyOf(got)
            }
        }
}

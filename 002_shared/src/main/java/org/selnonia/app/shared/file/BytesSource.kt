/*
 * Serves upload bytes from an in-memory array, clipping each read at its end.
 */
package org.selnonia.app.shared.file

class BytesSource(private val bytes: ByteArray) : UploadSource {
    override val size get() = bytes.size.toLong()
    /**
     * A full read from offset 0 returns the array itself, uncopied.
     */
    override suspend fun read(offset: Long, length: Int) =
        if (offset.toInt() == 0 && length >= bytes.size) bytes
        else bytes.copyOfRange(offset.toInt(), minOf(offset.toInt() + length, bytes.size))
}

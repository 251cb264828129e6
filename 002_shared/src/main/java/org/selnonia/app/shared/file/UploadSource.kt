package org.selnonia.app.shared.file

/** Where upload bytes come from. */
interface UploadSource {
    /**
     * Total byte count, which bounds every read.
     */
    val size: Long
    /** Reads the bytes in [offset, offset+length), or fewer if that range extends past [size]. */
    @Throws(Exception::class)
    suspend fun read(offset: Long, length: Int): ByteArray
}

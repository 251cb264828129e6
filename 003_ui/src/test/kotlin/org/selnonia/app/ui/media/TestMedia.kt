/*
 * Builds test media in memory: a JPEG carrying GPS EXIF data and a capture time, and MP4 and MOV
 * files assembled box by box. The videos carry a location atom, and one MP4 variant has a GPS
 * track. Every video ends with the same `MDAT` box, so tests can check that the media data
 * survived. All video structure goes through `box`, which writes the standard 4-byte big-endian
 * size and 4-character type header in front of its parts.
 */
package org.selnonia.app.ui.media

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet

/** Test media made in the test: a JPEG with GPS EXIF, and MP4/MOV files with a location atom, box by box. */
object TestMedia {
    /**
     * The ISO 6709 location string that the video atoms carry; tests search cleaned files for part
     * of it.
     */
    const val ISO6709 = "+37.5665+126.9780+030.000/"
    /**
     * "frame-bytes-" repeated 8 times is 96 bytes, so `MDAT` is 104 bytes with its header.
     */
    val MDAT = box("mdat", latin1("frame-bytes-".repeat(8)))

    /** A JPEG with a GPS position and [taken] ("yyyy:MM:dd HH:mm:ss") as DateTimeOriginal. */
    fun gpsJpeg(taken: String): ByteArray {
        // A 32×16 image in which only the left 16 columns are painted; the rest keep the default
        // pixel value.
        val image = BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 16) for (y in 0 until 16) setRGB(x, y, 0x1E8C46) }
        // Encodes the image with no EXIF; the lossless rewrite below adds the metadata without
        // touching the image data.
        val plain = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        // `setGpsInDegrees` takes longitude first, then latitude.
        val set = TiffOutputSet().apply { setGpsInDegrees(126.9780, 37.5665) }
        set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, taken)
        return ByteArrayOutputStream().also { ExifRewriter().updateExifMetadataLossless(plain, it, set) }.toByteArray()
    }

    /** moov { mvhd, udta { ©xyz } } */
    fun locatedMp4(createdUtcSeconds: Long) = ftyp("isom") +
        box("moov", mvhd(createdUtcSeconds), box("udta", box("\u00a9xyz", short(ISO6709.length) + short(0x15c7) + latin1(ISO6709)))) + MDAT

    /** moov { mvhd, meta { hdlr, keys, ilst } } with the location and the creation date as keys. */
    fun locatedMov(creationDate: String): ByteArray {
        // The list order fixes each key's 1-based index, which the `ilst` entries use to refer to
        // their key.
        val keys = listOf("com.apple.quicktime.location.ISO6709" to ISO6709, "com.apple.quicktime.creationdate" to creationDate)
        val hdlr = box("hdlr", int(0), int(0), latin1("mdta"), ByteArray(13))
        // Each key entry is its 4-byte size, the "mdta" namespace and the key name, so it is 8
        // bytes plus the key's length.
        val keysBox = box("keys", int(0), int(keys.size), *keys.map { (k, _) -> int(8 + k.length) + latin1("mdta") + latin1(k) }.toTypedArray())
        // Each `ilst` child's type is the key index written as 4 raw bytes, and it wraps a `data`
        // box holding the value.
        val ilst = box("ilst", *keys.mapIndexed { i, (_, v) -> box(String(int(i + 1), Charsets.ISO_8859_1), box("data", int(1), int(0), latin1(v))) }.toTypedArray())
        return ftyp("qt  ") + box("moov", mvhd(0), box("meta", hdlr, keysBox, ilst)) + MDAT
    }

    /** A track with a timed GPS sample entry (gpmd), which the code refuses. */
    fun gpmdMp4() = ftyp("isom") +
        box("moov", mvhd(0), box("trak", box("mdia", box("minf", box("stbl", box("stsd", int(0), int(1), box("gpmd", ByteArray(8)))))))) + MDAT

    private fun ftyp(brand: String) = box("ftyp", latin1(brand), int(0x200), latin1(brand))

    private fun mvhd(createdUtcSeconds: Long): ByteArray {
        // Moves Unix seconds onto the 1904 epoch that `mvhd` uses; 0 is kept as 0.
        val since1904 = if (createdUtcSeconds == 0L) 0 else (createdUtcSeconds + 2_082_844_800L).toInt()
        // Version and flags, then the creation and modification time, then a timescale of 1000 and
        // a duration of 1000, which is one second.
        val b = ByteBuffer.allocate(100).putInt(0).putInt(since1904).putInt(since1904).putInt(1000).putInt(1000)
        b.putInt(0x00010000).putShort(0x0100).position(36)
        intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { b.putInt(it) }
        return box("mvhd", b.putInt(96, 2).array())
    }

    /**
     * The size counts the 8-byte header plus the payload; for example, a 96-byte payload gives a
     * box of 104 bytes.
     */
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val payload = parts.fold(ByteArray(0)) { a, p -> a + p }
        return int(8 + payload.size) + latin1(type) + payload
    }

    /**
     * `ByteBuffer` is big-endian by default, which is the byte order box sizes and fields need.
     */
    private fun int(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    private fun short(v: Int) = ByteBuffer.allocate(2).putShort(v.toShort()).array()
    /**
     * ISO-8859-1 writes each character as one byte, so a 4-character box type such as "©xyz" stays
     * 4 bytes.
     */
    private fun latin1(s: String) = s.toByteArray(Charsets.ISO_8859_1)
}

package exif

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/**
 * Reads EXIF tags from an image stream.
 */
class ExifReader(stream: InputStream) {
    private val exif = ExifInterface(stream)

    fun readInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)
}

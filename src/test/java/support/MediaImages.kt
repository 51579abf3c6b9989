/*
 * Creates one gallery image for the tests: a real JPEG on disk so decoders have pixels, and a
 * MediaStore row that points at it with fixed dates.
 */
package support

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import java.io.File

/** Writes a solid JPEG to file and inserts its row through the MediaStore stand-in; its content uri. */
fun addImage(
    resolver: ContentResolver,
    file: File,
    bucket: Int,
    bucketName: String = "bucket$bucket",
    color: Int = Color.RED,
    width: Int = 40,
    height: Int = 20,
): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val values = ContentValues().apply {
        put("_data", file.path)
        put("_display_name", file.name)
        put("bucket_id", bucket)
        put("bucket_display_name", bucketName)
        // Fixed dates; GalleryChannelTest expects them back as 1_500_000 and 1_600_000.
        put("date_added", 1500)
        put("date_modified", 1600)
    }
    // The uri of the new row is the identifier the channel methods take.
    return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString()
}

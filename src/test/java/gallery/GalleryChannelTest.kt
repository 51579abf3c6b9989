/*
 * Drives the gallery channel of MainActivity's engine as the Dart side would, against
 * Robolectric's MediaProvider registered as the media authority. Each test adds solid JPEGs to a
 * temporary folder through addImage, which also inserts their rows, then checks the JSON strings,
 * maps or error codes that come back. getThumbnail answers later, so its test runs the main looper
 * until the reply is in.
 */
package gallery

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.android.providers.media.MediaProvider
import com.renvetro.car_multimedia_app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import support.DartReply
import support.addImage
import support.idleUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryChannelTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Registered before the activity starts, so the channel's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, arguments: Any? = null) = DartReply().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeFromDart("com.renvetro.carmultimediaapp.channel", method, arguments, it)
    }

    private fun addImage(name: String, bucket: Int, width: Int = 40, height: Int = 20) =
        addImage(activity.contentResolver, File(folder.root, name), bucket, width = width, height = height)

    /**
     * Reads only the size and MIME type, without decoding pixels.
     */
    private fun bounds(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
    }

    /**
     * Every copy goes to out.jpg in the folder; returns the reply value with that path.
     */
    private fun copy(identifier: String): Pair<Any?, String> {
        val out = File(folder.root, "out.jpg").path
        return call("copyImageFile", mapOf("identifier" to identifier, "outputFilePath" to out)).value to out
    }

    @Test
    fun getAlbumList() {
        assertEquals("[]", call("getAlbumList").value)
        addImage("a.jpg", 1)
        val b = addImage("b.jpg", 2)
        val c = addImage("c.jpg", 1)
        val albums = JSONArray(call("getAlbumList").value as String)
        val summary = List(albums.length()) {
            albums.getJSONObject(it).run { "${getInt("id")} ${getString("name")} ${getInt("childNum")} ${getString("thumbnailPath")}" }
        }
        // a and c are in bucket 1, b in bucket 2. Album 0 has an empty name and counts all three,
        // and each album's thumbnail is its last added image: c for albums 0 and 1, b for album 2.
        assertEquals(listOf("0  3 $c", "1 bucket1 2 $c", "2 bucket2 1 $b"), summary)
    }

    @Test
    fun getThumbnailList() {
        val a = addImage("a.jpg", 1)
        val b = addImage("b.jpg", 2)
        val c = addImage("c.jpg", 1)
        // associateBy with a constant key keeps only the last albumId given, and none gives an
        // empty map, so list() sends no albumId.
        fun list(vararg albumId: String) = JSONArray(call("getThumbnailList", albumId.associateBy { "albumId" }).value as String)
            .let { json -> List(json.length()) { json.getJSONObject(it) } }
        // Newest first; no albumId and album 0 both list every image.
        assertEquals(listOf(c, b, a), list().map { it.getString("identifier") })
        assertEquals(listOf(c, b, a), list("0").map { it.getString("identifier") })
        val bucket = list("1")
        assertEquals(listOf(c, a), bucket.map { it.getString("identifier") })
        assertEquals("c.jpg", bucket[0].getString("displayName"))
        assertEquals(File(folder.root, "c.jpg").path, bucket[0].getString("path"))
    }

    @Test
    fun getNativeMetadata() {
        val row = call("getNativeMetadata", mapOf("identifier" to addImage("a.jpg", 7))).value as Map<*, *>
        // addImage stored 1500 and 1600; the row carries them multiplied by 1000, and bucket_id
        // comes back as a Long.
        assertEquals(1_500_000L, row["date_added"])
        assertEquals(1_600_000L, row["date_modified"])
        assertEquals("a.jpg", row["_display_name"])
        assertEquals(7L, row["bucket_id"])
    }

    @Test
    fun copyImageFileTurnsTheImageUpright() {
        val id = addImage("a.jpg", 1)
        ExifInterface(File(folder.root, "a.jpg").path).apply {
            // Marks the 40 × 20 file as rotated 90 degrees, so an upright copy must be 20 wide and
            // 40 high.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val (copied, out) = copy(id)
        assertEquals(true, copied)
        assertEquals("image/jpeg", bounds(out).outMimeType)
        assertEquals(20 to 40, bounds(out).run { outWidth to outHeight })
    }

    @Test
    fun copyImageFileCapsThePixelCount() {
        // 5100 × 5000 is 25,500,000 pixels. Scaling both sides by sqrt(25,000,000 / 25,500,000) ≈
        // 0.99015 gives 5049.75 × 4950.74, truncated to 5049 × 4950 = 24,992,550, within the
        // asserted range.
        val (copied, out) = copy(addImage("big.jpg", 1, width = 5100, height = 5000))
        assertEquals(true, copied)
        val size = bounds(out)
        assertEquals(5049, size.outWidth)
        assertTrue(size.outWidth * size.outHeight in 24_950_000..25_000_000)
    }

    @Test
    fun copyImageFileErrors() {
        val id = addImage("broken.jpg", 1)
        // The row stays but the file is no longer an image: copyImageFile answers false, while a
        // call without outputFilePath gets an error code.
        File(folder.root, "broken.jpg").writeText("not an image")
        assertEquals(false, copy(id).first)
        assertEquals("Argument Invalid.", call("copyImageFile", mapOf("identifier" to id)).errorCode)
    }

    @Test
    fun getThumbnail() {
        val id = addImage("a.jpg", 1)
        // Threads alive before the call, so the request's own pool thread can be told apart.
        val threads = Thread.getAllStackTraces().keys
        val reply = call("getThumbnail", mapOf("identifier" to id, "width" to 16, "height" to 16, "quality" to 80))
        assertTrue(idleUntil { reply.answered })
        // The request's worker thread ends once it has replied.
        assertTrue(idleUntil(2_000) { Thread.getAllStackTraces().keys.none { it !in threads && it.name.startsWith("pool-") } })
        assertTrue(reply.onMainThread)
        val json = JSONObject(reply.value as String).getJSONArray("thumbnail")
        val jpeg = ByteArray(json.length()) { json.getInt(it).toByte() }
        val options = BitmapFactory.Options()
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(16 to 16, bitmap.width to bitmap.height)
        // A missing identifier is rejected at once; an identifier with no row is answered later
        // with an error.
        assertEquals("Identifier is null", call("getThumbnail", mapOf("width" to 16)).errorCode)
        val missing = call("getThumbnail", mapOf("identifier" to "content://media/external/images/media/99"))
        assertTrue(idleUntil { missing.answered })
        assertEquals("Thumbnail load failed", missing.errorCode)
    }

    @Test
    fun unknownMethodIsLoggedAndNotImplemented() {
        val reply = call("deleteImage")
        assertTrue(reply.notImplemented)
        assertTrue(ShadowLog.getLogsForTag("FlutterInterface").any { it.msg == "deleteImage is not found." })
    }
}

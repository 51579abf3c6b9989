package gallery

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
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
import support.DartReply
import support.idleUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryChannelTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeFromDart("com.renvetro.carmultimediaapp.channel", method, arguments, reply)
        return reply
    }

    private fun addImage(name: String, bucket: Int, width: Int = 40, height: Int = 20): String {
        val file = File(folder.root, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val values = ContentValues().apply {
            put("_data", file.path)
            put("_display_name", name)
            put("bucket_id", bucket)
            put("bucket_display_name", "bucket$bucket")
            put("date_added", 1500)
            put("date_modified", 1600)
        }
        return activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString()
    }

    @Test
    fun getAlbumList() {
        addImage("a.jpg", 1)
        addImage("b.jpg", 2)
        val newest = addImage("c.jpg", 1)
        val albums = JSONArray(call("getAlbumList").value as String)
        println(albums)
        assertEquals(3, albums.length())
        assertEquals(3, albums.getJSONObject(0).getInt("childNum"))
        assertEquals(newest, albums.getJSONObject(0).getString("thumbnailPath"))
    }

    @Test
    fun copyImageFile() {
        val id = addImage("a.jpg", 1)
        val out = File(folder.root, "out.jpg")
        val reply = call("copyImageFile", mapOf("identifier" to id, "outputFilePath" to out.path))
        assertEquals(true, reply.value)
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, opts)
        assertEquals(40, opts.outWidth)
    }

    @Test
    fun getThumbnail() {
        val id = addImage("a.jpg", 1)
        val reply = call("getThumbnail", mapOf("identifier" to id, "width" to 16, "height" to 16, "quality" to 80))
        assertTrue(idleUntil { reply.answered })
        val bytes = JSONObject(reply.value as String).getJSONArray("thumbnail")
        val data = ByteArray(bytes.length()) { bytes.getInt(it).toByte() }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        assertEquals(16, bitmap.width)
        assertTrue(reply.onMainThread)
    }
}

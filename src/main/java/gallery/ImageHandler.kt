/*
 * Answers Flutter method-channel calls from Android's MediaStore: it lists image albums and the
 * images in one album, returns the first metadata row for a content URI, makes JPEG thumbnails,
 * and writes a rotated, pixel-capped JPEG copy of an image. Each public handler reads its
 * arguments from the MethodCall and replies through the Result. Album and image lists go back as
 * JSON strings, and album ID 0 stands for all images in both lists. getThumbnail hands its work to
 * ThumbnailTask, which blocks a worker thread on Glide and posts the reply to the main looper.
 * copyImageFile runs decode, EXIF rotation, getTargetSize and scaleBitmap in that order.
 */
package gallery

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.SparseArray

import androidx.exifinterface.media.ExifInterface

import app.provider.ContentProviderQuery

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

object ImageHandler {

    /**
     * One instance is shared by every getNativeMetadata call.
     */
    private val metadataQuery = ContentProviderQuery()
    /**
     * Columns requested by getAlbumList; only _ID, BUCKET_ID and BUCKET_DISPLAY_NAME are read from
     * its cursor.
     */
    private val imageProjection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    )

    /**
     * Create an Empty Album instance
     *
     * @return Album instance with default values
     */
    private fun createEmptyAlbum(): Album = Album(0, null, "", 0, null)

    /**
     * Writes a JPEG at quality 85 to outputFilePath. A missing argument is answered with an error.
     * Any failure during decoding, scaling or writing is answered with success(false), not with an
     * error.
     */
    fun copyImageFile(
        context: Context,
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val identifier = call.argument<String>("identifier")
        val outputFilePath = call.argument<String>("outputFilePath")
        if (identifier == null || outputFilePath == null) {
            result.error("Argument Invalid.", null, null)
            return
        }

        // Set to true only after the JPEG has been written and its bitmap recycled.
        var resultFlag = false
        try {
            val uri = Uri.parse(identifier)
            var bitmap: Bitmap = getImageBitmap(context, uri)
            // Rotation comes before sizing so that width, height and which side is longer match
            // the upright image. ImageDecoder (API 29+) has already applied the EXIF orientation.
            val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0 else readExifRotation(context, uri)
            if (rotation != 0) {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                val rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
                bitmap.recycle()
                bitmap = rotated
            }
            // Sizing works on the rotated bitmap, so a 90 or 270 degree turn has already swapped
            // width and height.
            val targetSize = getTargetSize(bitmap)
            val scaledBitMap: Bitmap = scaleBitmap(bitmap, targetSize)
            // The immutable copy is what gets compressed. It must use the scaled bitmap's own
            // config, and a null config throws, which the catch below turns into false.
            val compressBitMap: Bitmap = scaledBitMap.copy(
                scaledBitMap.config!!, false
            )
            // At this point bitmap holds the rotated image if a rotation was applied, because the
            // original was already recycled and replaced.
            bitmap.recycle()
            FileOutputStream(outputFilePath).use { outputStream ->
                compressBitMap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            }
            compressBitMap.recycle()
            resultFlag = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached on both paths, so the caller always gets a Boolean.
        result.success(resultFlag)
    }

    /**
     * Fits the longer side to targetSize and keeps the aspect ratio, truncating to whole pixels.
     * Example: for 8000x5000 and target 6324, the ratio is 1.6, so the output is 6324x3952.
     */
    private fun scaleBitmap(bitmap: Bitmap, targetSize: Int): Bitmap {
        val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val targetWidth: Float
        val targetHeight: Float
        // A square image (ratio exactly 1) takes the else branch, so both sides become targetSize.
        if (aspectRatio > 1) {
            targetWidth = targetSize.toFloat()
            targetHeight = targetSize / aspectRatio
        } else {
            targetWidth = targetSize * aspectRatio
            targetHeight = targetSize.toFloat()
        }
        return Bitmap.createScaledBitmap(
            bitmap, targetWidth.toInt(), targetHeight.toInt(), true
        )
    }

    /**
     * Returns the longer side length that keeps the image at or under 25 million pixels.
     */
    private fun getTargetSize(bitmap: Bitmap): Int {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val targetSize: Int
        val totalPixels = (width * height).toDouble()
        val maxPixels = 2.5E7
        // Images already within the cap keep their longer side, so scaleBitmap leaves them at
        // their size.
        if (totalPixels <= maxPixels) {
            targetSize = if (width > height) width.toInt() else height.toInt()
        } else {
            // Dividing both sides by the square root of the overshoot divides the area by the
            // overshoot. Example: 8000x5000 is 40M pixels, so the factor is sqrt(1.6) ≈ 1.265 and
            // the longer side becomes about 6324.
            val scaleFactor = sqrt(totalPixels / maxPixels)
            val scaledSize = if (width > height) {
                width.toDouble()
            } else {
                height.toDouble()
            } / scaleFactor
            targetSize = scaledSize.toInt()
        }
        return targetSize
    }

    /**
     * Maps the EXIF orientation to degrees clockwise. Mirrored orientations, a missing tag, an
     * unreadable stream or any exception all give 0, so the image is left as it is.
     */
    private fun readExifRotation(context: Context, uri: Uri): Int {
        var stream: InputStream? = null
        return try {
            stream = context.contentResolver.openInputStream(uri)
            // The finally block still runs, and it has nothing to close here.
            if (stream == null) return 0
            val exif = ExifInterface(stream)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        } finally {
            stream?.close()
        }
    }

    /**
     * On API 29 and above ImageDecoder is used; older versions go through
     * MediaStore.Images.Media.getBitmap. Decode failures propagate to copyImageFile's catch.
     */
    private fun getImageBitmap(context: Context, uri: Uri): Bitmap {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(
                context.contentResolver, uri
            )
        }
    }

    /**
     * Groups every image by BUCKET_ID in one cursor pass. The result is a JSON array of objects
     * with id, name, childNum, thumbnailPath (the content URI of the album's first image in _id
     * DESC order) and a null thumbnail.
     */
    fun getAlbumList(
        context: Context,
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Counts every row, which becomes the childNum of the all-images entry.
        var albumCount = 0
        val albumMap = SparseArray<Album>()
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, "_id DESC"
        )
        if (cursor != null) {
            val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            // Entry 0 aggregates all images
            albumMap.put(0, createEmptyAlbum())

            while (cursor.moveToNext()) {
                albumCount++
                val bucketId: Int = cursor.getInt(bucketIndex)
                // Because rows come newest _id first, the first row seen for a bucket supplies its
                // identifier, and later rows only raise childNum.
                val album: Album? = albumMap[bucketId]
                if (album != null) {
                    album.childNum++
                } else {
                    val id: Int = cursor.getInt(idIndex)
                    val uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"
                    )
                    val bucketName: String? = cursor.getString(nameIndex)
                    val newAlbum = Album(bucketId, uri.toString(), bucketName, 1, null)
                    albumMap.put(bucketId, newAlbum)
                    // Entry 0 takes the URI of the very first new bucket, which is the newest
                    // image overall, and keeps it after that.
                    val allImagesAlbum = albumMap[0]
                    if (allImagesAlbum?.identifier == null) albumMap[0].identifier = uri.toString()
                }
            }
            // Entry 0's count is set after the loop, since the loop increments only real buckets.
            val allImagesAlbum = albumMap[0]
            allImagesAlbum?.childNum = albumCount
        }
        cursor?.close()
        // With no images, even the all-images entry is dropped, and the reply is an empty JSON
        // array.
        if (albumCount == 0) albumMap.clear()

        val albumJsonList = JSONArray()
        // SparseArray iterates in ascending key order, so entries are ordered by bucket ID, not by
        // how recent they are.
        for (i in 0 until albumMap.size()) {
            val albumJson = JSONObject()
            val album = albumMap.valueAt(i)
            albumJson.put("id", album.bucketId)
            albumJson.put("name", album.bucketName)
            albumJson.put("childNum", album.childNum)
            // The key thumbnailPath carries the content URI, not a file path.
            albumJson.put("thumbnailPath", album.identifier)
            albumJson.put("thumbnail", null)
            albumJsonList.put(albumJson)
        }

        result.success(albumJsonList.toString())
    }

    /**
     * Parses the identifier as a URI and passes whatever queryFirstRow returns straight to
     * success.
     */
    fun getNativeMetadata(
        context: Context,
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val identifier = call.argument<String>("identifier")
        if (identifier == null) {
            result.error("Argument Invalid.", null, null)
            return
        }
        val uri = Uri.parse(identifier)
        val data = metadataQuery.queryFirstRow(context, uri)
        result.success(data)
    }

    /**
     * Generate thumbnail image
     * @param call method call with param
     * @param result method result for flutter
     */
    fun getThumbnail(
        context: Context,
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Width and height default to 300 and quality to 100. The reply is sent later from
        // ThumbnailTask, not before this method returns.
        val identifier = call.argument<String>("identifier")
        val width = call.argument<Int>("width") ?: 300
        val height = call.argument<Int>("height") ?: 300
        val quality = call.argument<Int>("quality") ?: 100

        if (identifier != null) {
            val task = ThumbnailTask(activity, result, identifier, width, height, quality)
            task.start()
        } else {
            result.error("Identifier is null", null, null)
        }
    }

    /**
     * Builds a JSON array of objects with identifier (content URI), displayName, path, a null
     * dateTaken and a null thumbnail, newest _id first.
     */
    fun getThumbnailList(
        context: Context,
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val albumId = call.argument<String>("albumId")
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // A missing albumId or "0" selects every image, matching entry 0 from getAlbumList.
        if (albumId != null && albumId != "0") {
            selection = "bucket_id = ?"
            selectionArgs = arrayOf(albumId)
        }

        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, "_id DESC"
        )

        // The array is sized to the row count. Slots left unfilled because an exception stopped
        // the loop stay null and are skipped below.
        val total = cursor?.count ?: 0
        val imageDataList = arrayOfNulls<ImageData>(total)
        try {
            if (cursor != null) {
                val idIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val pathIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val displayNameIndex: Int =
                    cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                if (cursor.moveToFirst()) {
                    // Starting at -1 with a pre-increment fills the slots from index 0.
                    var i = -1
                    do {
                        val id = cursor.getInt(idIndex)
                        val uri =
                            Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"
                            )
                        val path = cursor.getString(pathIndex)
                        val displayName = cursor.getString(displayNameIndex)
                        imageDataList[++i] = ImageData(
                            identifier = uri.toString(),
                            displayName,
                            path = path,
                            null,
                            null
                        )
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            e.localizedMessage?.let { Log.e("getThumbnailList", it) }
        }
        // Closed whether or not the loop threw, because the catch does not rethrow.
        if (cursor != null && !cursor.isClosed) cursor.close()

        val imageJsonList = JSONArray()
        for (i in 0 until total) {
            val data = imageDataList[i]
            if (data != null) {
                val imageJson = JSONObject()
                imageJson.put("identifier", data.identifier)
                imageJson.put("displayName", data.displayName)
                imageJson.put("path", data.path)
                // Always null here, because every ImageData built above has a null date.
                imageJson.put("dateTaken", data.date)
                imageJson.put("thumbnail", null)
                imageJsonList.put(imageJson)
            }
        }

        result.success(imageJsonList.toString())
    }

    /**
     * Thumbnail generator for Glide async task
     *
     * @param activity android activity for Glide bind lifecycle
     * @param result flutter method call result
     * @param identifier content uri to media
     * @param width target thumbnail width
     * @param height target thumbnail height
     */
    private class ThumbnailTask(
        activity: Activity,
        private val result: MethodChannel.Result,
        private val identifier: String,
        private val width: Int,
        private val height: Int,
        private val quality: Int,
    ) {

        /**
         * Holds the activity weakly so a pending task does not keep it alive.
         */
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        /**
         * Blocks the calling thread until Glide reports success or failure, so it must run off the
         * main thread, where Glide delivers its target callbacks. It returns a JSON string like
         * {"thumbnail":[...]} whose array holds the JPEG bytes as signed numbers from -128 to 127.
         */
        private fun fetchThumbnail(): String? {
            val signal = CountDownLatch(1)
            var thumbnail: String? = null
            // centerCrop fills the requested width x height and crops the overflow.
            Glide.with(activityRef.get()!!).asBitmap().load(identifier).centerCrop()
                .into(object : CustomTarget<Bitmap>(width, height) {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?,
                    ) {
                        val stream = ByteArrayOutputStream()
                        resource.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        val bytes = stream.toByteArray()
                        stream.close()
                        // JSONArray(bytes) turns each byte into one number, so the string is
                        // several times larger than the JPEG.
                        val json = JSONObject().apply { put("thumbnail", JSONArray(bytes)) }
                        thumbnail = json.toString()
                        signal.countDown()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // A null result makes the runner reply with an error.
                        thumbnail = null
                        signal.countDown()
                    }
                })
            // Both callbacks count down, so the wait ends on either outcome.
            signal.await()
            return thumbnail
        }

        private fun replyResult(data: String) {
            result.success(data)
        }

        /**
         * Each call creates its own single-thread executor. shutdown lets the submitted runner
         * finish.
         */
        fun start() {
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(ThumbnailRunner())
            // The worker thread ends once the runner has finished.
            executor.shutdown()
        }

        /**
         * Runs fetchThumbnail on the worker thread, then switches to the main looper to answer, so
         * the MethodChannel.Result is replied to on the platform thread.
         */
        inner class ThumbnailRunner : Runnable {
            private val mainHandler = Handler(Looper.getMainLooper())
            private var thumbnailJson: String? = null
            override fun run() {
                thumbnailJson = fetchThumbnail()
                // A null result from fetchThumbnail becomes an error reply.
                mainHandler.post {
                    thumbnailJson?.let { replyResult(it) } ?: result.error("Thumbnail load failed", null, null)
                }
            }
        }
    }

}

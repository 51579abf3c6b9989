package com.renvetro.car_multimedia_app

import android.graphics.Color
import android.os.Environment
import com.android.providers.media.MediaProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import support.DartReply
import support.addImage
import java.io.File
import java.nio.file.Files

/**
 * Starts the app under Robolectric (README: `mvn -q test -Dtest=Start`). Robolectric, the host,
 * starts the manifest's Application; this registers the MediaStore stand-in over three images that
 * it makes, starts MainActivity and, as the Dart side, calls getAlbumList and getFreeDiskSpace,
 * printing each reply. Surefire's test patterns leave it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val folder = Files.createTempDirectory("images").toFile()
        // The host's disk figures, as the device reports its own.
        ShadowStatFs.registerStats(
            Environment.getExternalStorageDirectory(),
            (folder.totalSpace / 4096).toInt(), (folder.freeSpace / 4096).toInt(), (folder.usableSpace / 4096).toInt()
        )
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, color ->
            addImage(app.contentResolver, File(folder, "image$i.jpg"), 1 + i % 2,
                if (i % 2 == 0) "Camera" else "Screenshots", color, width = 64, height = 48)
        }
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger
        for ((channel, method) in listOf(
            "com.renvetro.carmultimediaapp.channel" to "getAlbumList",
            "accessory_comm_plugin" to "getFreeDiskSpace",
        )) {
            val reply = DartReply().also { messenger.invokeFromDart(channel, method, null, it) }
            println("$method: ${reply.value ?: reply.errorCode}")
        }
    }
}

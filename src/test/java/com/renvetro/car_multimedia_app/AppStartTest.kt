/*
 * Checks that the app starts end to end: the manifest's Application registers a Bluetooth state
 * receiver, the launcher opens MainActivity, and its engine answers on both the gallery and the
 * plugin channel.
 */
package com.renvetro.car_multimedia_app

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.DartReply

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersTheAccessoryAndBothChannels() {
        val app = RuntimeEnvironment.getApplication()
        // Application here is this package's class, since android.app.Application is not imported,
        // so the manifest must name it.
        assertTrue(app is Application)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // An intent with an action finds no handler: the activity starts and takes new intents as usual.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent("com.example.OPEN")).setup()
        controller.newIntent(Intent("com.example.OPEN"))
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        val albums = DartReply().also { messenger.invokeFromDart("com.renvetro.carmultimediaapp.channel", "getAlbumList", null, it) }
        // No images are indexed, so the album list is an empty JSON array.
        assertEquals("[]", albums.value)
        val name = DartReply().also { messenger.invokeFromDart("accessory_comm_plugin", "getPackageName", null, it) }
        assertEquals("accessory_comm_plugin", name.value)
    }
}

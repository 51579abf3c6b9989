/*
 * Exercises the accessory plugin under Robolectric from both Dart sides: the main engine's
 * accessory_comm_plugin channel, and a background side under a callback handle that answers
 * isAvailable from a flag and queues every other call. The status manager refreshes on its own
 * looper, so refreshed posts a marker there and runs the main looper until the marker runs, then
 * takes at most one started-service intent. startBackgroundEngine must come before update, the
 * broadcasts and the service checks, since only it sets messenger; the shared queues are cleared
 * rather than rebuilt.
 */
package com.renvetro.accessory_comm_plugin

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import bluetooth.spp.BluetoothAccessory
import com.renvetro.accessory_comm_plugin.bluetooth.AccessoryCommRebootBroadcastReceiver
import com.renvetro.car_multimedia_app.MainActivity
import com.renvetro.car_multimedia_app.kenwood.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import support.DartReply
import support.idleUntil
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DartInterface and AccessoryCommServiceManager keep their state for the whole sandbox, so these
 * run in name order: the background engine starts first in c_.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccessoryPluginTest.ListeningBluetoothAdapter::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AccessoryPluginTest {
    /** Records each SPP listener that the accessory opens. */
    @Implements(BluetoothAdapter::class)
    class ListeningBluetoothAdapter : ShadowBluetoothAdapter() {
        class Listen(val name: String, val uuid: UUID, val socket: BluetoothServerSocket)

        /**
         * Records after calling super so the queued socket is the very one the accessory accepts
         * on, and a device connected through it reaches the accessory.
         */
        @Implementation
        override fun listenUsingRfcommWithServiceRecord(serviceName: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingRfcommWithServiceRecord(serviceName, uuid).also { listens.add(Listen(serviceName, uuid, it)) }

        companion object {
            /**
             * Static so a test reaches it without a shadow instance, and blocking so a test can
             * poll with a timeout while the accessory listens on its own thread.
             */
            val listens = LinkedBlockingQueue<Listen>()
        }
    }

    /** The background Dart side, which lives as long as DartInterface's engine. */
    companion object Background {
        /**
         * The handle a test passes to initializeService; the init block below registers the
         * background callback under it.
         */
        const val HANDLE = 42
        const val CHANNEL = "accessory_comm_plugin_background"
        /**
         * Every call the native side makes on CHANNEL other than isAvailable, in arrival order;
         * each is answered with success(null) so the caller never waits.
         */
        val calls = LinkedBlockingQueue<MethodCall>()
        /**
         * The answer to AccessoryCommPlugin.isAvailable; volatile because tests write it on their
         * thread while the handler reads it when a call arrives.
         */
        @Volatile var available = true
        /**
         * Null until the background callback runs; b_ relies on it still being null, and later
         * tests use it to call the native side.
         */
        @Volatile var messenger: BinaryMessenger? = null

        init {
            FlutterCallbackInformation.registerCallback(HANDLE.toLong()) { m ->
                m.setDartHandler(CHANNEL) { call, result ->
                    if (call.method == "AccessoryCommPlugin.isAvailable") result.success(available)
                    else calls.add(call).also { result.success(null) }
                }
                // Set only after the handler is installed, so once idleUntil sees a non-null
                // messenger the background side already answers.
                messenger = m
            }
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val device get() = adapter.getRemoteDevice("00:11:22:33:44:55")
    private lateinit var main: BinaryMessenger

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.enable()
        ListeningBluetoothAdapter.listens.clear()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
    }

    private fun plugin(method: String, arguments: Any? = null) =
        DartReply().also { main.invokeFromDart("accessory_comm_plugin", method, arguments, it) }

    /** Runs the main looper until the manager has done every refresh asked so far; its start intent, if any. */
    private fun refreshed(): Intent? {
        val done = AtomicBoolean()
        val manager = ShadowLooper.getAllLoopers().first { it.thread.name == "AccessoryCommServiceMan" }
        // A looper runs its messages in order, so the marker runs only after every refresh already
        // posted to it.
        Handler(manager).post { done.set(true) }
        // The main looper runs while waiting, so work a refresh hands to the main thread also
        // completes; after ten seconds the test fails.
        assertTrue(idleUntil { done.get() })
        // nextStartedService removes the intent it returns, so each check sees only the next
        // request, and null means no new request.
        return shadowOf(app).nextStartedService
    }

    private fun startBackgroundEngine(): Intent? {
        assertEquals(true, plugin("AccessoryCommPlugin.initializeService", arrayListOf(HANDLE)).value)
        assertTrue(idleUntil { messenger != null })
        // Drops whatever the background side received before the test's own steps, so nextCall
        // sees only calls those steps cause.
        calls.clear()
        // The refresh that sees the new engine may already send a start request; callers get it
        // back to check or ignore.
        return refreshed()
    }

    private fun update(): Intent? = plugin("AccessoryCommPlugin.updateStatus").let { refreshed() }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextCall(): MethodCall {
        assertTrue(idleUntil { calls.isNotEmpty() })
        return calls.poll()!!
    }

    @Test
    fun a_pluginChannelAnswers() {
        // Arguments are block count 512, free blocks 300 and available blocks 256. With 4096-byte
        // blocks these are 2 MiB total and 1 MiB available, matching the expected 2.0 and 1.0.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 512, 300, 256)
        assertEquals("accessory_comm_plugin", plugin("getPackageName").value)
        assertEquals(1.0, plugin("getFreeDiskSpace").value)
        assertEquals(2.0, plugin("getTotalDiskSpace").value)
        assertTrue(plugin("getBatteryLevel").notImplemented)
    }

    @Test
    fun b_unknownHandleStartsNoEngine() {
        var ran = false
        // Registered under a different handle; the test expects it not to run for the unmatched
        // one.
        FlutterCallbackInformation.registerCallback(7L) { ran = true }
        // The handle is a Long above Int.MAX_VALUE with no callback registered; initializeService
        // still answers true.
        assertEquals(true, plugin("AccessoryCommPlugin.initializeService", arrayListOf(5_000_000_000L)).value)
        // With no engine to ask, the accessory counts as unavailable.
        assertNull(refreshed())
        assertFalse(ran)
        assertNull(messenger)
    }

    @Test
    fun c_initializeServiceStartsTheBackgroundEngine() {
        available = true
        val first = startBackgroundEngine()
        // The background side reports it is initialized; the native side must answer with a
        // success, not notImplemented.
        val initialized = DartReply().also { messenger!!.invokeFromDart(CHANNEL, "AccessoryCommService.initialized", null, it) }
        assertTrue(initialized.answered && !initialized.notImplemented)
        assertTrue(DartReply().also { messenger!!.invokeFromDart(CHANNEL, "unknown", null, it) }.notImplemented)
        // Dart says available and Bluetooth is on: one start request, from whichever refresh saw the engine.
        val started = listOfNotNull(first, update())
        // Exactly one request, naming AccessoryCommService and carrying no action, which is how a
        // plain start differs from SHUTDOWN below.
        assertEquals(listOf(AccessoryCommService::class.java.name to null), started.map { it.component!!.className to it.action })
    }

    @Test
    fun d_serviceFollowsDartBluetoothAndTheLink() {
        available = true
        startBackgroundEngine()
        update()
        shadowOf(app).clearStartedServices()

        available = false
        assertEquals("SHUTDOWN", update()!!.action)
        available = true
        // Available again gives a plain start; a second update with nothing changed sends no
        // request at all.
        assertNull(update()!!.action)
        assertNull(update())

        adapter.disable()
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertEquals("SHUTDOWN", refreshed()!!.action)
        adapter.enable()
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertNull(refreshed()!!.action)

        val disconnected = Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        broadcast(disconnected)
        assertNull(refreshed())
        // Advancing the main looper's clock by 30 s runs the delayed check, which now shuts the
        // service down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("SHUTDOWN", refreshed()!!.action)
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        assertNull(refreshed()!!.action)
        // A link back within 30 s keeps the service.
        broadcast(disconnected)
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(refreshed())
        // Android 11 and older have no BLUETOOTH_CONNECT to grant; a disconnect still counts there.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is faked as R so the receiver takes its older-release path; finally restores it
        // so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            broadcast(disconnected)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The delay starts at the disconnect, so 30 s later the shutdown arrives even with the
        // permission denied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("SHUTDOWN", refreshed()!!.action)
    }

    @Test
    fun e_serviceLinksDartAndTheDevice() {
        startBackgroundEngine()
        val service = Robolectric.buildService(AccessoryCommService::class.java).create().startCommand(0, 1).get()
        // The service must run in the foreground; its notification's channel, icon, text and tap
        // target are checked against the app's resources.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("accessory_comm_service_channel", notification.channelId)
        assertEquals(R.mipmap.ic_notification, notification.smallIcon.resId)
        assertEquals(app.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        val listen = ListeningBluetoothAdapter.listens.poll(5, SECONDS)!!
        assertEquals(app.getString(R.string.spp_service_name), listen.name)
        assertEquals(UUID.fromString(app.getString(R.string.spp_uuid)), listen.uuid)
        // Simulates the device connecting to that listener; the returned socket shadow gives the
        // test the device's ends of both streams.
        val socket = shadowOf(shadowOf(listen.socket).deviceConnected(device))
        assertEquals("AccessoryCommPlugin.onConnect", nextCall().method)

        // Each list element goes out as one byte, so 104, 105 and 200 are read back in that order.
        messenger!!.invokeFromDart(CHANNEL, "AccessoryCommService.sendMessage", listOf(104, 105, 200), DartReply())
        assertEquals(listOf(104, 105, 200), List(3) { socket.outputStreamSink.read() })

        // The device sends three bytes, then its end of the link dies.
        Thread { socket.inputStreamFeeder.write(byteArrayOf(1, 2, -1)) }.apply { start() }.join()
        val received = List(3) { nextCall() }
        assertEquals(setOf("AccessoryCommPlugin.onReceiveMessage"), received.map { it.method }.toSet())
        // The byte -1 arrives as 255, since stream reads yield unsigned values from 0 to 255.
        assertEquals(listOf(1, 2, 255), received.map { it.arguments<Int>() })
        assertEquals("AccessoryCommPlugin.onDisconnect", nextCall().method)
        assertNotNull(ListeningBluetoothAdapter.listens.poll(5, SECONDS))
    }

    @Test
    fun f_shutdownStopsTheAccessoryAndTheService() {
        startBackgroundEngine()
        val controller = Robolectric.buildService(AccessoryCommService::class.java).create().startCommand(0, 1)
        val listen = ListeningBluetoothAdapter.listens.poll(5, SECONDS)!!
        controller.withIntent(Intent(AccessoryCommService.action)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Nothing accepts a device any more.
        shadowOf(listen.socket).deviceConnected(device)
        // Waits one second for any call to reach the background side; none must arrive.
        assertFalse(idleUntil(1_000) { calls.isNotEmpty() })
    }

    @Test
    fun f_shutdownOfALinkListensNoMore() {
        startBackgroundEngine()
        val controller = Robolectric.buildService(AccessoryCommService::class.java).create().startCommand(0, 1)
        shadowOf(ListeningBluetoothAdapter.listens.poll(5, SECONDS)!!.socket).deviceConnected(device)
        assertEquals("AccessoryCommPlugin.onConnect", nextCall().method)
        // The same shutdown while a device is linked first ends the link, reported as
        // onDisconnect.
        controller.withIntent(Intent(AccessoryCommService.action)).startCommand(0, 2)
        assertEquals("AccessoryCommPlugin.onDisconnect", nextCall().method)
        // No new listener opens within three seconds, unlike the normal end of a link in e_.
        assertNull(ListeningBluetoothAdapter.listens.poll(3, SECONDS))
    }

    @Test
    fun g_bootCompletedReachesTheApp() {
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0)
        assertEquals(listOf(AccessoryCommRebootBroadcastReceiver::class.java.name), receivers.map { it.activityInfo.name })
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in requested)
    }

    private fun accessory() = BluetoothAccessory(app, "spp", app.getString(R.string.spp_uuid), object : AccessoryComm.Listener {
        override fun onReceiveMessage(message: Int) {}
        override fun onConnect(connection: AccessoryComm.Connection) {}
        override fun onDisconnect() {}
    })

    @Test
    fun h_accessoryListensAgainAfterAStopWhileWaiting() {
        val accessory = accessory()
        accessory.enterState()
        assertNotNull(ListeningBluetoothAdapter.listens.poll(5, SECONDS))
        accessory.exitState()
        accessory.enterState()
        assertNotNull(ListeningBluetoothAdapter.listens.poll(5, SECONDS))
        accessory.exitState()
    }

    @Test
    fun i_accessoryWithoutPermissionRetriesOnceASecond() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val accessory = accessory()
        accessory.enterState()
        // 1.5 s with the permission denied lets the accessory retry; at one try per second the
        // warning appears at most twice.
        Thread.sleep(1_500)
        accessory.exitState()
        assertTrue(ShadowLog.getLogsForTag("BluetoothSppServer").count { it.msg == "BLUETOOTH_CONNECT PERMISSION IS NOT GRANTED" } <= 2)
    }
}

/*
 * Decides whether AccessoryCommService should be running and sends it start or shutdown intents.
 * Every trigger goes through scheduleRefresh: plugin calls, Bluetooth switching on or off, a
 * connect, and a timer 30 seconds after a disconnect. scheduleRefresh discards queued refreshes
 * and posts one to a private handler thread. There refreshService blocks while Dart answers
 * isAvailable, then checks the adapter state and connectionState. register must run before the
 * service is created, because the service reads sppServiceName and sppUuid from here.
 */
package com.renvetro.accessory_comm_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import io.flutter.plugin.common.MethodChannel

object AccessoryCommServiceManager {
    enum class ConnectionState {
        Connected,
        Disconnected,
        Unknown
    }

    lateinit var sppServiceName: String
    lateinit var sppUuid: String

    private val thread = HandlerThread("AccessoryCommServiceMan")
    private val handler: Handler
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Changes only in startService and stopService, so a start or shutdown intent goes out only
     * when the decision flips.
     */
    private var registered = false
    /**
     * Unknown counts like Connected; only Disconnected makes isBluetoothEnabled return false.
     */
    private var connectionState: ConnectionState = 
            ConnectionState.Unknown

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null) {
                val extra = extras.getInt(BluetoothAdapter.EXTRA_STATE)
                // A missing extra reads as the default 0, and the TURNING_ON and TURNING_OFF
                // states are skipped, so only settled states trigger a refresh.
                if (extra == BluetoothAdapter.STATE_OFF || 
                        extra == BluetoothAdapter.STATE_ON) { 
                    scheduleRefresh(context)
                }
            }
        }
    }

    private fun queryAvailability(): Boolean {
        val latch = CountDownLatch(1)
        var available = false

        DartInterface.invokeMethodWithResult(
            "AccessoryCommPlugin.isAvailable", 
            null,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    available = result as Boolean
                    latch.countDown()
                }

                override fun error(
                    errorCode: String, 
                    errorMessage: String?, 
                    errorDetails: Any?
                ) {
                    available = false
                    latch.countDown()
                }

                override fun notImplemented() {
                    available = false
                    latch.countDown()
                }
            }
        )
        // This runs on the handler thread. The reply is delivered on the main thread, so awaiting
        // there would never return. While the background engine has no channel, the notImplemented
        // reply counts as unavailable.
        latch.await()
        return available
    }

    private fun isBluetoothEnabled(context: Context): Boolean {
        val manager = (
            context.getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager
        )
        // A device without Bluetooth has no adapter, which counts as not ready.
        val adapter = manager.adapter
        return (
            adapter != null && 
            adapter.isEnabled && 
            // NOTE: If disconnected within 30sec, refresh should upheld 
            // to keep bluetooth server running.
            // If disconnected more than 30sec, AccessoryCommService 
            // stops current accessory server.
            connectionState != ConnectionState.Disconnected
        )
    }

    private fun isReady(context: Context): Boolean {
        // `and` evaluates both sides, so Dart is asked even when Bluetooth is off.
        return queryAvailability() and isBluetoothEnabled(context)
    }

    private fun refreshService(context: Context) {
        if (isReady(context)) {
            startService(context)
        } else {
            stopService(context)
        }
    }

    private fun onDisconnectTimeout(context: Context) {
        Log.d("AccessoryCommServiceMan", "onReceivedEventDisconnected.")
        this.scheduleRefresh(context)
    }

    private fun startServiceCompat(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun startService(context: Context) {
        if (registered.not()) {
            startServiceCompat(context, Intent(context, AccessoryCommService::class.java))
            registered = true
        }
    }

    private fun stopService(context: Context) {
        if (registered) {
            val intent = Intent(context, AccessoryCommService::class.java)
            // Shutdown goes through a start intent carrying the service's action instead of
            // Context.stopService, so the service itself exits the accessory state and removes its
            // notification.
            intent.action = AccessoryCommService.action
            startServiceCompat(context, intent)
            registered = false
        }
    }

    fun scheduleRefresh(context: Context) {
        // Clearing the queue first collapses a burst of triggers into one refresh; a refresh that
        // is already running still finishes.
        handler.removeCallbacksAndMessages(null)
        handler.post({ refreshService(context) })
    }

    fun onConnected(context: Context) {
        connectionState = ConnectionState.Connected
        scheduleRefresh(context)
    }

    fun onDisconnected(context: Context) {
        connectionState = ConnectionState.Disconnected

        // A new disconnect replaces the pending timer, so it runs 30s after the latest one. If
        // onConnected ran meanwhile, the refresh sees Connected and keeps the service. Otherwise it
        // sees Disconnected and stops the service.
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler
            .postDelayed(
                { onDisconnectTimeout(context) }, 
                30 * 1000L,  // 30sec
            )
    }

    fun register(
        context: Context,
        sppServiceName: String,
        sppUuid: String
    ) {
        this.sppServiceName = sppServiceName
        this.sppUuid = sppUuid

        context.registerReceiver(
            receiver, 
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    init {
        thread.start()
        // The object is initialised on first use, so the thread starts then. handler must be
        // assigned here because it has no initializer.
        handler = Handler(thread.looper)
    }
}

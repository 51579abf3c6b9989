/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into calls on AccessoryCommServiceManager.
 * onReceive picks a handler by action, and a disconnect also needs the device extra. Each handler
 * starts the Flutter loader and waits for it to finish before notifying the manager, so the
 * Flutter runtime is loaded before manager code runs.
 */
package com.renvetro.accessory_comm_plugin.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.renvetro.accessory_comm_plugin.AccessoryCommServiceManager
import io.flutter.embedding.engine.loader.FlutterLoader

class BluetoothBroadcastReceiver : BroadcastReceiver() {
    @SuppressLint("LongLogTag")
    private fun handleConnected(context: Context) {

        Log.d("BluetoothBroadcastRe...",  ">>>>> onReceiveConnected." )

       // ensureInitializationComplete blocks the receiving thread until the work begun by
       // startInitialization is done; the null argument passes no extra arguments.
       val loader = FlutterLoader()
        loader.startInitialization(context)
        loader.ensureInitializationComplete(context, null)

        //  接続状況の変化通知
        AccessoryCommServiceManager.onConnected(context)
    }

    @SuppressLint("LongLogTag")
    private fun handleDisconnected(context: Context, device: BluetoothDevice) {
        // Without BLUETOOTH_CONNECT, reading the device name throws on Android 12 and later, so
        // there the disconnect is dropped without notifying the manager. Older releases have no
        // such permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        Log.d("BluetoothBroadcastRe...",  "<<<<< onReceiveDisconnected[${device.name} : ${device.address}]." )

        val loader = FlutterLoader()
        loader.startInitialization(context)
        loader.ensureInitializationComplete(context, null)

        //  接続状況の変化通知
        AccessoryCommServiceManager.onDisconnected(context)
    }

    /**
     * Broadcasts with actions other than the two ACL ones fall through and are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                handleConnected(context)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // The typed getParcelableExtra overload exists only from Android 13, so older
                // releases use the untyped one.
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }

                // Without the device extra the disconnect is dropped and the manager is not told.
                // A connect needs no device.
                if (device != null) {
                    handleDisconnected(context, device)
                }
            }
        }
    }
}

/*
 * Opens an RFCOMM server socket under the given service name and UUID, waits for one client, then
 * closes the listening socket and returns the connected socket. Each acceptConnection call listens
 * anew, and close(), called from another thread, closes the socket that a blocked accept is
 * waiting on. The call returns null on Android 12 and later when BLUETOOTH_CONNECT is not granted;
 * on an IOException it closes the server socket and rethrows.
 */
package bluetooth.spp

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

class BluetoothSppServer(
    context: Context,
    name: String,
    uuid: String
) : BluetoothSppBase(context, name, uuid) {
    private var serverSocket: BluetoothServerSocket? = null

    companion object {
        private const val TAG = "BluetoothSppServer"
    }

    private fun closeServerSocket() {
        serverSocket?.let {
            it.close()
            serverSocket = null
        }
    }

    fun close() {
        closeServerSocket()
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun acceptConnection(): BluetoothSocket? {
        // UUID.fromString throws IllegalArgumentException for a malformed string, before the try
        // block.
        val serviceUuid = UUID.fromString(uuid)
        try {
            Log.d(TAG, "start listen[$name, $serviceUuid]")

            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "BLUETOOTH_CONNECT PERMISSION IS NOT GRANTED")
                return null
            }

            // Kept in the field so that close() on another thread can reach it while accept
            // blocks.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(name, serviceUuid)

            val socket = serverSocket?.accept()
            // Listening stops after one accept, so each call serves a single client.
            closeServerSocket()
            return socket
        } catch (e: IOException) {
            closeServerSocket()
            throw e
        }
    }
}

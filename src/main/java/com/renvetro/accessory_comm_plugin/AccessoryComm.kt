/*
 * Declares the callbacks an accessory uses to report messages and connection changes, and the
 * connection handle that accepts byte arrays.
 */
package com.renvetro.accessory_comm_plugin

import android.content.Context

abstract class AccessoryComm(
    private val context: Context,
    protected val listener: Listener
) {
    interface Listener {
        fun onReceiveMessage(message: Int)
        fun onConnect(connection: Connection)
        fun onDisconnect()
    }

    interface Connection {
        fun receiveData(data: ByteArray)
    } 
}

/*
 * Logs each broadcast it receives and, for boot completion, logs a reregistration message at error
 * level; it does no other work.
 */
package com.renvetro.accessory_comm_plugin.bluetooth

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AccessoryCommRebootBroadcastReceiver : BroadcastReceiver() {

    @SuppressLint("LongLogTag")
    override fun onReceive(context: Context, intent: Intent) {

        Log.d("XXXXXXXXXXX",  "onReceive" )

        when(intent.action) {
            // Any other action matches no branch, so it gets only the debug log above.
            Intent.ACTION_BOOT_COMPLETED -> {
                Log.e("XXXXXXXXXXX", "Reregistering")
            }
        }
    }
}

/*
 * Holds the context, service name and UUID string that SPP endpoint classes use.
 */
package bluetooth.spp

import android.content.Context

abstract class BluetoothSppBase(
    protected val context: Context,
    protected val name: String,
    protected val uuid: String
)

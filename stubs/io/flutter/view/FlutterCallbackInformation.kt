// Stand-in for Flutter's FlutterCallbackInformation (no Dart VM is served here). The Dart side
// registers a background entry point under a callback handle; lookupCallbackInformation finds
// it, or gives null for a handle that was never registered.
package io.flutter.view

import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

class FlutterCallbackInformation private constructor(val entryPoint: (BinaryMessenger) -> Unit) {
    companion object {
        private val callbacks = ConcurrentHashMap<Long, FlutterCallbackInformation>()

        /** Dart side: registers the entry point that a background engine runs for handle. */
        fun registerCallback(handle: Long, entryPoint: (BinaryMessenger) -> Unit) {
            callbacks[handle] = FlutterCallbackInformation(entryPoint)
        }

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = callbacks[handle]
    }
}

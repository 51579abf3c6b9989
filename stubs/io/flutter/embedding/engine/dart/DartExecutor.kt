// Stand-in for Flutter's DartExecutor (no Dart VM is served here): executeDartCallback runs the
// entry point that the Dart side registered under the callback's handle, with this engine's
// messenger.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    fun executeDartCallback(dartCallback: DartCallback) {
        // Dart starts after the caller returns, as it does on the real engine's own thread.
        Handler(Looper.getMainLooper()).post {
            dartCallback.callbackHandle.entryPoint(binaryMessenger)
        }
    }

    class DartCallback(
        androidAssetManager: AssetManager,
        pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation
    )
}

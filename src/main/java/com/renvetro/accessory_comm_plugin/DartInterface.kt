/*
 * Runs a headless FlutterEngine from the Dart callback handle saved by AccessoryCommPlugin and
 * exchanges calls with it on the "accessory_comm_plugin_background" channel. Engine setup and
 * every outgoing call happen on the main looper. Callers on other threads post the work there and
 * block until the call has been sent, not until Dart replies. Until setup succeeds, channel stays
 * null, so invokeMethodAndWait drops calls and invokeMethodWithResult answers notImplemented.
 * Incoming sendMessage bytes go to the connection that AccessoryCommService sets on connect and
 * clears on disconnect.
 */
package com.renvetro.accessory_comm_plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DartInterface : MethodChannel.MethodCallHandler {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only after a full setup, so a start that finds no handle or no callback is retried by
     * the next startBackgroundEngine. All checks run on the main looper, so they do not race.
     */
    private val initialized = AtomicBoolean(false)

    private var channel: MethodChannel? = null

    var connection: AccessoryComm.Connection? = null

    private fun initializeEngine(context: Context) {
        if (initialized.get()) return

        val loader = FlutterLoader()
        loader.startInitialization(context)
        // Loads Flutter's native code and assets synchronously; this must finish before an engine
        // can be created.
        loader.ensureInitializationComplete(context, null)

        val prefs = context.getSharedPreferences(
            AccessoryCommPlugin.cachePrefsName,
            Context.MODE_PRIVATE
        )
        val callbackHandle = prefs.getLong(
            AccessoryCommPlugin.callbackKey,
            0
        )

        // getLong returns the default when initializeService has not stored a handle yet.
        if (callbackHandle == 0L) {
            Log.w(
                "AccessoryCommDartInterf", 
                "CallbackHandle is not registered yet."
            )
            return
        }

        // Returns null when the handle matches no Dart callback in this app's bundle.
        val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(
            callbackHandle
        )
        if (callbackInfo == null) {
            Log.w(
                "AccessoryCommDartInterf",
                "Failed to find callback."
            )
            return
        }

        val engine = FlutterEngine(context)
        val args = DartExecutor.DartCallback(
            context.assets,
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            callbackInfo
        )
        engine.dartExecutor.executeDartCallback(args)

        channel = MethodChannel(
            engine.dartExecutor.binaryMessenger, 
            "accessory_comm_plugin_background"
        ).also {
            it.setMethodCallHandler(this@DartInterface)
        }

        initialized.set(true)
    }

    private fun invokeMainThread(
        method: String, 
        arguments: Any?,
        latch: CountDownLatch
    ) {
        this.channel?.invokeMethod(
            method,
            arguments,
        )

        latch.countDown()
    }

    private fun invokeMainThreadWithCallback(
        method: String, 
        arguments: Any?,
        callback: MethodChannel.Result,
        latch: CountDownLatch
    ) {
        this.channel?.invokeMethod(
            method,
            arguments,
            callback
        )

        latch.countDown()
    }

    fun startBackgroundEngine(context: Context) {
        handler.post {
            initializeEngine(context)
        }
    }

    fun invokeMethodAndWait(method: String, arguments: Any?) {
        // On the main thread the call is made directly, since posting to that thread and then
        // waiting would block the very thread that must run the post.
        if (handler.looper.isCurrentThread) {
            this.channel?.invokeMethod(
                method,
                arguments,
            )
        } else {
            val latch = CountDownLatch(1)
            handler.post { invokeMainThread(method, arguments, latch) }
            latch.await()
        }
    }

    fun invokeMethodWithResult(
        method: String, 
        arguments: Any?,
        callback: MethodChannel.Result
    ) {
        if (this.channel == null) {
            // With no channel, the callback gets notImplemented on a coroutine thread. That
            // releases a waiting latch, such as the one in queryAvailability, with false.
            GlobalScope.launch {
                callback.notImplemented()
            }
        } else if (handler.looper.isCurrentThread) {
            this.channel?.invokeMethod(
                method,
                arguments,
                callback
            )
        } else {
            val latch = CountDownLatch(1)
            handler.post { invokeMainThreadWithCallback(
                method, 
                arguments,
                callback,
                latch
            ) }
            latch.await()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "AccessoryCommService.initialized" -> {
                Log.d("onMethodCall", "AccessoryCommService.initialized")
            }
            "AccessoryCommService.sendMessage" -> {
                val list = call.arguments<Any>() as? List<*>
                if (list != null) {
                    // toByte keeps the low 8 bits of each number, so 200 becomes -56 and 255
                    // becomes -1.
                    val bytes = ByteArray(list.size) {
                        (list[it] as Number).toByte()
                    }
                    this.connection?.receiveData(bytes)
                }
            }
            else -> {
                // Returning skips the success below, since a call may be answered only once.
                result.notImplemented()
                return
            }
        }

        // The handled calls are answered once here.
        result.success(null)
    }
}

// Stand-in for Flutter's BinaryMessenger (no Flutter engine or Dart VM is served here). Calls pass
// as MethodCall objects, with no codec. It also plays the Dart side: Dart sets its own handler for
// a channel, which receives the platform's calls, and calls methods that reach the handler that
// the platform set. A call with no handler on the other side is answered notImplemented.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Platform side: the handler for Dart's calls on channel; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** Platform side: a call to Dart, answered through result when one is given. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        deliver(dartHandlers[channel], call, result ?: IGNORED)
    }

    /** Dart side: its handler for the platform's calls on channel. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** Dart side: calls method on channel; the platform's handler answers through result. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        deliver(platformHandlers[channel], MethodCall(method, arguments), result)
    }

    private fun deliver(handler: MethodChannel.MethodCallHandler?, call: MethodCall, result: MethodChannel.Result) {
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    private object IGNORED : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}

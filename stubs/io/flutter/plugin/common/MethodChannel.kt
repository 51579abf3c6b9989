// Stand-in for Flutter's MethodChannel (no Flutter engine is served here): a named channel over
// the BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        invokeMethod(method, arguments, null)
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}

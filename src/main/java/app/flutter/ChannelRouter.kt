/*
 * Connects a Flutter method channel to native handlers. registerChannel installs a callback on the
 * messenger that looks up each incoming method name in HandlerRegistry.methodHandlers and passes
 * that handler the context, activity, call and result. dispatchIntent does the same for Android
 * intents, keyed by their action.
 */
package app.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object ChannelRouter {

    fun registerChannel(context: Context, activity: Activity, messenger: BinaryMessenger) {
        val channel = MethodChannel(
            messenger,
            "com.renvetro.carmultimediaapp.channel"
        )
        // The closure captures the context and activity given here, so every later call on this
        // channel gets those same objects.
        channel.setMethodCallHandler { call, result ->
            dispatchMethodCall(
                context,
                activity,
                call,
                result
            )
        }
    }

    fun dispatchIntent(context: Context, intent: Intent) {
        // An intent with no action, or with an action that has no registered handler, is ignored
        // without any reply or log.
        intent.action?.let { HandlerRegistry.actionHandlers[it]?.invoke(context, intent) }
    }

    private fun dispatchMethodCall(context: Context, activity: Activity, methodCall: MethodCall, result: MethodChannel.Result) {
        val callback = HandlerRegistry.methodHandlers[methodCall.method]
        if (callback != null) {
            // The handler receives the result and must answer it itself, because this method sends
            // no reply on its behalf.
            callback.invoke(context, activity, methodCall, result)
        } else {
            // An unknown method name is logged and answered as not implemented; no handler runs.
            Log.e("FlutterInterface", "${methodCall.method} is not found.")
            result.notImplemented()
        }
    }
}

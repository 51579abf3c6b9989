/*
 * Exposes the accessory plugin to the foreground Flutter app on the "accessory_comm_plugin"
 * channel. Dart's initializeService passes a callback handle that is saved to shared preferences,
 * and then a service refresh is scheduled; DartInterface later reads that handle to start a
 * background engine. updateStatus only schedules a refresh. initializeAccessory starts that engine
 * and hands the SPP name and UUID to AccessoryCommServiceManager, which must happen before
 * AccessoryCommService is created. The companion's getters give DartInterface the same preference
 * file and key that the plugin writes.
 */
package com.renvetro.accessory_comm_plugin

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.StatFs
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AccessoryCommPlugin : 
        FlutterPlugin, 
        MethodCallHandler,
        ActivityAware {
    
    companion object {
        private const val TAG = "AccessoryCommPlugin"
        private const val CACHE_PREFS_NAME = "accessory_comm_plugin_cache"
        private const val CALLBACK_KEY = "callback_dispatch_handler"

        val callbackKey: String
            get() {
                return CALLBACK_KEY
            }

        val cachePrefsName: String
            get() {
                return CACHE_PREFS_NAME
            }

        fun initializeAccessory(
            context: Context,
            sppUuid: String,
            sppServiceName: String
        ) {
            DartInterface.startBackgroundEngine(context)
            AccessoryCommServiceManager.register(
                context,
                sppServiceName,
                sppUuid
            )
        }

        private fun storeCallbackHandle(
            context: Context, 
            args: ArrayList<*>?
        ) {
            // Dart integers arrive as Int when they fit in 32 bits and as Long otherwise, so both
            // are widened to Long. A null args list throws at the !! before anything is stored.
            val callbackHandle = if (args!![0] is Long) 
                                    args[0] as Long
                                else
                                    (args[0] as Int).toLong()
            val prefs = context.getSharedPreferences(cachePrefsName, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once, so the engine start posted next
            // already sees the new handle. If an earlier start found no handle, this one retries
            // with it; once an engine is running, a new handle is not used.
            prefs.edit().putLong(callbackKey, callbackHandle).apply()

            DartInterface.startBackgroundEngine(context)

            AccessoryCommServiceManager.scheduleRefresh(context)
        }
    }

    private lateinit var mContext: Context
    private lateinit var activity: Activity
    private lateinit var channel: MethodChannel

    private fun computeFreeDiskSpace(): Double {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
        // Dividing the Long byte count by a Float gives mebibytes as a Float, e.g. 5,368,709,120
        // bytes becomes 5120.0.
        return (bytesAvailable / (1024f * 1024f)).toDouble()
    }

    private fun computeTotalDiskSpace(): Double {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val bytesAvailable = stat.blockSizeLong * stat.blockCountLong
        return (bytesAvailable / (1024f * 1024f)).toDouble()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger, 
            "accessory_comm_plugin"
        )
        channel.setMethodCallHandler(this)
        // The application context is kept so refreshes and engine starts do not depend on an
        // activity.
        this.mContext = binding.applicationContext
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPackageName" -> result.success("accessory_comm_plugin")
            "getFreeDiskSpace" -> result.success(computeFreeDiskSpace())
            "getTotalDiskSpace" -> result.success(computeTotalDiskSpace())
            "AccessoryCommPlugin.updateStatus" -> {
                // Replies true as soon as the refresh is queued, before availability has been
                // checked.
                AccessoryCommServiceManager.scheduleRefresh(mContext)
                result.success(true)
            }
            "AccessoryCommPlugin.initializeService" -> {
                val args = call.arguments<Any>() as? ArrayList<*>
                storeCallbackHandle(mContext, args)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }
}

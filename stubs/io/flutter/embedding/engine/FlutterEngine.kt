// Stand-in for Flutter's FlutterEngine (no Flutter engine is served here). As the real engine
// does, it registers the app's generated plugins (io.flutter.plugins.GeneratedPluginRegistrant)
// and attaches each one with a FlutterPluginBinding.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)

    init {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, this)
    }

    class PluginRegistry(private val context: Context, private val messenger: BinaryMessenger) {
        private val plugins = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            plugins.add(plugin)
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
        }

        fun attachToActivity(activity: Activity) {
            plugins.filterIsInstance<ActivityAware>()
                .forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
        }
    }
}

package io.flutter.plugins

import com.renvetro.accessory_comm_plugin.AccessoryCommPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin list. The Flutter engine calls registerWith when it is created.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AccessoryCommPlugin())
    }
}

/*
 * Hosts the Flutter UI and hands platform work to ChannelRouter. Once the engine is configured,
 * its channels are registered on the engine's binary messenger. The launch intent and each later
 * intent delivered to the activity are passed on for dispatch.
 */
package com.renvetro.car_multimedia_app

import android.content.Intent
import android.os.Bundle
import app.flutter.ChannelRouter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ChannelRouter.registerChannel(application.applicationContext, this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChannelRouter.dispatchIntent(application.applicationContext, intent)
    }

    /**
     * Runs instead of onCreate when an existing instance is reused for a new intent, so both paths
     * reach dispatchIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ChannelRouter.dispatchIntent(application.applicationContext, intent)
    }
}

/*
 * Sets up the accessory communication plugin when the process starts. It passes the SPP UUID and
 * service name read from string resources.
 */
package com.renvetro.car_multimedia_app

import android.util.Log
import com.renvetro.accessory_comm_plugin.AccessoryCommPlugin
import com.renvetro.car_multimedia_app.kenwood.R
import io.flutter.app.FlutterApplication

private const val TAG = "Application"

class Application : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "onCreate")

        // アクセサリ通信プラグインの初期化処理
        AccessoryCommPlugin.initializeAccessory(
            applicationContext,
            getString(R.string.spp_uuid),
            getString(R.string.spp_service_name)
        )
    }
}

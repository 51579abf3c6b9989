// Stand-in for Flutter's FlutterLoader: there are no native Flutter libraries or Dart assets to
// load here, so initialization has nothing to wait for.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    fun startInitialization(applicationContext: Context) {}

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {}

    fun findAppBundlePath(): String = "flutter_assets"
}

// Stand-in for Flutter's FlutterApplication (no Flutter engine is served here): a plain
// Application for the app to extend.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()

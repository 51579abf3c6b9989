// Stand-in for Flutter's ActivityPluginBinding (no Flutter engine is served here).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)

package support

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What the Dart side receives as the answer to one of its calls. */
class DartReply : MethodChannel.Result {
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var notImplemented = false
    @Volatile var answered = false
    @Volatile var onMainThread = false

    override fun success(result: Any?) = answer { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer { this.errorCode = errorCode }
    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(record: () -> Unit) {
        record()
        onMainThread = Looper.getMainLooper().isCurrentThread
        answered = true
    }
}

/** Runs the main looper, as the platform's main thread does, until condition holds. */
fun idleUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return true
}

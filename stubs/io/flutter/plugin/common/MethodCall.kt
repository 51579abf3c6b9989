// Stand-in for Flutter's MethodCall (no Flutter engine is served here): a method name and its
// arguments, read whole or, where they are a map, by key.
package io.flutter.plugin.common

@Suppress("UNCHECKED_CAST")
class MethodCall(@JvmField val method: String, private val arguments: Any?) {
    fun <T> arguments(): T? = arguments as T?

    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

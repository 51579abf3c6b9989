/*
 * Declares the context element that wraps continuations, stored under its companion Key. get and
 * minusKey accept both that Key and polymorphic AbstractCoroutineContextKey keys whose base is
 * this element's key, so a subtype can be found or removed by its own key. The file suppressions
 * allow use of the internal stdlib members isSubKey and tryCast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalStdlibApi::class)

package coroutine.context

import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key that defines *the* context interceptor.
     */
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    @Suppress("UNCHECKED_CAST")
    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (key is AbstractCoroutineContextKey<*, *>) {
            @Suppress("UNCHECKED_CAST")
            if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        } else {
            @Suppress("UNCHECKED_CAST")
            if (ContinuationInterceptor === key) this as E else null
        }

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is AbstractCoroutineContextKey<*, *>) {
            // This mirrors get: the element removes itself only for a key that get would answer
            // with it.
            if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        } else {
            if (ContinuationInterceptor === key) EmptyCoroutineContext else this
        }
}

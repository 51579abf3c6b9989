package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Fold step for adding an element: it replaces any element with the same key, then re-appends the
 * interceptor so it stays last.
 */
private object PlusOperation : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        var combined = element
        val removed = acc.minusKey(element.key)
        // acc held nothing but this key, so the new element stands alone.
        if (removed === EmptyCoroutineContext) return combined

        // make sure interceptor is always last in the context (and thus is fast to get when present)
        val interceptor = removed[ContinuationInterceptor.Key]
        if (interceptor == null) return CombinedContext(removed, combined)
        val left = removed.minusKey(ContinuationInterceptor.Key)
        if (left === EmptyCoroutineContext) return CombinedContext(combined, interceptor)
        return CombinedContext(CombinedContext(left, combined), interceptor)
    }
}

package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Fold step for adding an element: it replaces any element with the same key, then re-appends the
 * interceptor so it stays last.
 */
private object PlusOperation : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        val removed = acc.minusKey(element.key)
        // acc held nothing but this key, so the new element stands alone.
        if (removed === EmptyCoroutineContext) return element

        // make sure interceptor is always last in the context (and thus is fast to get when present)
        val interceptor = removed[ContinuationInterceptor.Key]
        if (interceptor == null) return CombinedContext(removed, element)
        val left = removed.minusKey(ContinuationInterceptor.Key)
        if (left === EmptyCoroutineContext) return CombinedContext(element, interceptor)
        return CombinedContext(CombinedContext(left, element), interceptor)
    }
}

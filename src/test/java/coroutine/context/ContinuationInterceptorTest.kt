/*
 * Checks how this package's ContinuationInterceptor answers get and minusKey: under its own key it
 * finds or removes itself, and through an AbstractCoroutineContextKey only when the key's base is
 * ContinuationInterceptor and the cast accepts the element.
 */
@file:OptIn(ExperimentalStdlibApi::class)

package coroutine.context

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ContinuationInterceptorTest {
    open class Plain : ContinuationInterceptor {
        override val key: CoroutineContext.Key<*> get() = ContinuationInterceptor
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
        override fun releaseInterceptedContinuation(continuation: Continuation<*>) {}
    }

    class Special : Plain() {
        companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, Special>(
            ContinuationInterceptor, { it as? Special }
        )
    }

    object Other : CoroutineContext.Key<CoroutineContext.Element>

    /**
     * Its base key is Other, not ContinuationInterceptor, so it matches no interceptor even though
     * its cast would accept Plain.
     */
    object OtherSpecial : AbstractCoroutineContextKey<CoroutineContext.Element, Plain>(Other, { it as? Plain })

    @Test
    fun plainKey() {
        val interceptor = Plain()
        assertSame(interceptor, interceptor[ContinuationInterceptor])
        assertNull(interceptor[Other])
        assertSame(EmptyCoroutineContext, interceptor.minusKey(ContinuationInterceptor))
        assertSame(interceptor, interceptor.minusKey(Other))
    }

    @Test
    fun polymorphicKey() {
        val special = Special()
        assertSame(special, special[Special])
        assertSame(EmptyCoroutineContext, special.minusKey(Special))
        val plain = Plain()
        // Plain shares the base key but fails Special's cast, so it is neither found nor removed.
        assertNull(plain[Special])
        assertSame(plain, plain.minusKey(Special))
        assertNull(special[OtherSpecial])
        assertSame(special, special.minusKey(OtherSpecial))
    }
}

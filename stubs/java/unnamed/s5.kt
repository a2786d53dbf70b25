/*
 * Stand-in (obfuscated name) for kotlinx.coroutines' coroutineScope: r runs the block in a child
 * scope and returns its result once the block and every child it started are done.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

object s5 {
    @JvmStatic
    suspend fun r(block: suspend (qt) -> Any?): Any? = kotlinx.coroutines.coroutineScope { block(ScopeOf(this)) }

    /** The child scope as the block sees it. */
    private class ScopeOf(private val scope: CoroutineScope) : qt {
        override fun e(): CoroutineContext = scope.coroutineContext
    }
}

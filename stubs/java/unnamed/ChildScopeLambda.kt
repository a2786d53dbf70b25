/*
 * Stand-in for merged suspend lambdas run in a child scope. Kind 17 runs its
 * target's work (a suspend function) and returns the result. completion is the compiled lambda's
 * continuation slot (the lambda runs as a Kotlin suspend function here, so it is not used).
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ChildScopeLambda(
    private val target: Any,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val kind: Byte,
) : suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? =
        when (kind.toInt()) {
            17 -> (target as suspend () -> Any?)()
            else -> throw IllegalStateException("no block of kind $kind")
        }
}

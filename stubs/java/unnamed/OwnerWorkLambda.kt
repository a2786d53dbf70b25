/*
 * Stand-in for the suspend lambda that runs its owner's work in the child scope
 * it is given. completion is the compiled lambda's continuation slot (the lambda runs as a Kotlin
 * suspend function here, so it is not used).
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class OwnerWorkLambda(
    private val owner: ScopedWorkOwner,
    @Suppress("unused") private val completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = owner.work(scope)
}

/*
 * Stand-in (obfuscated name) for the suspend lambda that runs its owner's work in the child scope
 * it is given. completion is the compiled lambda's continuation slot (the lambda runs as a Kotlin
 * suspend function here, so it is not used).
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class hw(
    private val owner: iw,
    @Suppress("unused") private val completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = owner.a(scope)
}

/*
 * Stand-in for the suspend lambda of the UI toolkit's MutatorMutex.mutate: run in
 * a child scope, it claims the mutex at the given priority, waits for the lock and runs the block,
 * then gives the mutation up. completion is the compiled lambda's continuation slot (the lambda
 * runs as a Kotlin suspend function here, so it is not used).
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation

class MutateLambda(
    private val priority: MutatePriority,
    private val mutex: PriorityMutex,
    private val block: suspend () -> Any?,
    @Suppress("unused") private val completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val mutator = PriorityMutex.Mutator(priority, scope.coroutineContext[Job] ?: error("mutate needs a job in its scope"))
        mutex.tryMutate(mutator)
        return mutex.lock.withLock {
            try {
                block()
            } finally {
                mutex.current.compareAndSet(mutator, null)
            }
        }
    }
}

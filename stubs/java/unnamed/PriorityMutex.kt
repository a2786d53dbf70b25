/*
 * Stand-in for the UI toolkit's MutatorMutex: one mutation at a time; a new mutation of equal or
 * higher priority cancels the running one and takes the lock after it.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class PriorityMutex {
    /** A running mutation: its priority and the job that runs it. */
    class Mutator(val priority: MutatePriority, val job: Job)

    val current = AtomicReference<Mutator?>(null)
    val lock = Mutex()

    /** Makes [mutator] the current one, cancelling the old; throws if the old one's priority is higher. */
    fun tryMutate(mutator: Mutator) {
        while (true) {
            val old = current.get()
            if (old != null && mutator.priority < old.priority) {
                throw java.util.concurrent.CancellationException("Current mutation had a higher priority")
            }
            if (current.compareAndSet(old, mutator)) {
                old?.job?.cancel(java.util.concurrent.CancellationException("Mutation interrupted"))
                return
            }
        }
    }
}

/*
 * Stand-in for merged pointer-input lambdas over three shared variables and the
 * node they run for. Kind 3 follows one press: it waits for an event that puts a pointer down
 * (kept in the first variable), keeps the last event while any pointer stays down (second), and
 * the event that lifts the last pointer (third).
 */
package unnamed

import kotlin.jvm.internal.Ref

class PointerInputLambda(
    private val down: Ref.ObjectRef<Any?>,
    private val last: Ref.ObjectRef<Any?>,
    private val up: Ref.ObjectRef<Any?>,
    private val node: PointerInputModifierNode,
    private val kind: Byte,
) : suspend (PointerEventQueue) -> Any? {
    override suspend fun invoke(events: PointerEventQueue): Any? {
        when (kind.toInt()) {
            3 -> {
                var event = events.await()
                while (event.pointers.none { it.down }) event = events.await()
                down.element = event
                while (true) {
                    event = events.await()
                    if (event.pointers.any { it.down }) {
                        last.element = event
                    } else {
                        up.element = event
                        break
                    }
                }
            }
            else -> throw IllegalStateException("no pointer-input block of kind $kind for $node")
        }
        return Unit
    }
}

/*
 * Stand-in (obfuscated name) for merged pointer-input lambdas over three shared variables and the
 * node they run for. Kind 3 follows one press: it waits for an event that puts a pointer down
 * (kept in the first variable), keeps the last event while any pointer stays down (second), and
 * the event that lifts the last pointer (third).
 */
package unnamed

class tk(
    private val down: ak1,
    private val last: ak1,
    private val up: ak1,
    private val node: yy,
    private val kind: Byte,
) : suspend (PointerEventQueue) -> Any? {
    override suspend fun invoke(events: PointerEventQueue): Any? {
        when (kind.toInt()) {
            3 -> {
                var event = events.await()
                while (event.pointers.none { it.down }) event = events.await()
                down.a = event
                while (true) {
                    event = events.await()
                    if (event.pointers.any { it.down }) {
                        last.a = event
                    } else {
                        up.a = event
                        break
                    }
                }
            }
            else -> throw IllegalStateException("no pointer-input block of kind $kind for $node")
        }
        return Unit
    }
}

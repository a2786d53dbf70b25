/*
 * Stand-in for the UI toolkit's AwaitPointerEventScope: await suspends until the next pointer event
 * arrives.
 */
package unnamed

import kotlinx.coroutines.channels.ReceiveChannel

class PointerEventQueue(private val events: ReceiveChannel<PointerEventResult>) {
    suspend fun await(): PointerEventResult = events.receive()
}

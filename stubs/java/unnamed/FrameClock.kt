/*
 * Stand-in for the UI toolkit's MonotonicFrameClock, the context element that
 * hands out frames: withFrameNanos (runs the callback with the next frame's time and returns
 * its result), and of finds the clock in a coroutine context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface FrameClock : CoroutineContext.Element {
    suspend fun withFrameNanos(onFrame: (Long) -> Any?): Any?

    override val key: CoroutineContext.Key<*>
        get() = Key

    companion object Key : CoroutineContext.Key<FrameClock> {
        /** The frame clock of the context; a context without one is an error. */
        @JvmStatic
        fun of(context: CoroutineContext): FrameClock =
            context[Key] ?: error("No frame clock in this coroutine context: run the block with one in its context")
    }
}

/*
 * Stand-in (obfuscated name) for the UI toolkit's MonotonicFrameClock, the context element that
 * hands out frames: c is withFrameNanos (runs the callback with the next frame's time and returns
 * its result), and p finds the clock in a coroutine context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface je0 : CoroutineContext.Element {
    suspend fun c(onFrame: (Long) -> Any?): Any?

    override val key: CoroutineContext.Key<*>
        get() = Key

    companion object Key : CoroutineContext.Key<je0> {
        /** The frame clock of the context; a context without one is an error. */
        @JvmStatic
        fun p(context: CoroutineContext): je0 =
            context[Key] ?: error("No frame clock in this coroutine context: run the block with one in its context")
    }
}

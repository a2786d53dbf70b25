/*
 * Stand-in for the UI toolkit's mouse-wheel scrolling logic base: the scrolling logic it drives,
 * one velocity tracker per axis, the scroll block that runs steps one fling at a time, and the
 * hand-off of the release velocity once a fling stops.
 */
package unnamed

import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class FlingBase(
    @JvmField val host: FlingHost,
    @JvmField val scrollState: ScrollState,
    @JvmField val settings: FlingSettings
) {
    /** x positions in first, y positions in second. */
    val velocityTracker: Pair<VelocityTracker1D, VelocityTracker1D> = Pair(VelocityTracker1D(), VelocityTracker1D())

    private val scrollMutex = Mutex()

    /** Whether an event that can't be queued is still reported as consumed. */
    val consumeWhenIdle: Boolean
        get() = settings.consumeWhenIdle

    /** Less than half a pixel (or NaN) moves nothing. */
    fun isNearZero(value: Float): Boolean = value.isNaN() || abs(value) < 0.5f

    fun initialFlingState(value: Float, velocity: Float): Any = AnimationStates.create(value, velocity, 0)

    /** x in the high 32 bits, y in the low 32 bits. */
    fun packXY(x: Float, y: Float): Long = MathHelpers.packVelocity(x, y)

    fun onStopped(velocity: FlingVelocity) {
        settings.onStopped?.invoke(velocity)
    }

    /**
     * Runs the block in a scope over the host while the state is marked as scrolling; a second
     * scroll waits until the first has finished.
     */
    suspend fun scroll(block: suspend FlingScope.() -> Unit) {
        scrollMutex.withLock {
            scrollState.isScrollInProgress = true
            try {
                FlingScope(host).block()
            } finally {
                scrollState.isScrollInProgress = false
            }
        }
    }

    /** How far a scroll by delta actually moves in the scope. */
    abstract fun distanceForVelocity(scope: FlingScope, delta: Float): Float

    abstract suspend fun animateFling(flingHost: FlingHost, delta: FlingDelta, idleMillis: Float, maxSpeed: Float)
}

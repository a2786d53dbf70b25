/*
 * Stand-in for the UI toolkit's mouse-wheel scroll configuration: whether events that can't
 * scroll are still consumed, and who gets the velocity when a wheel fling stops.
 */
package unnamed

class FlingSettings(
    @JvmField val consumeWhenIdle: Boolean,
    @JvmField val onStopped: ((FlingVelocity) -> Unit)?
)

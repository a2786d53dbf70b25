/*
 * Stand-in for the UI toolkit's ScrollState: a scroll position between 0 and maxValue, whether it
 * can move either way, and whether a scroll is running.
 */
package unnamed

class ScrollState(initial: Float, @JvmField var maxValue: Float) {
    var value: Float = initial.coerceIn(0f, maxValue)
        private set

    @JvmField
    var isScrollInProgress: Boolean = false

    val canScrollForward: Boolean
        get() = value < maxValue

    val canScrollBackward: Boolean
        get() = value > 0f

    /** Moves by delta as far as the bounds allow and gives back the part consumed. */
    fun scrollBy(delta: Float): Float {
        val next = (value + delta).coerceIn(0f, maxValue)
        val consumed = next - value
        value = next
        return consumed
    }
}

/*
 * Stand-in for the UI toolkit's ScrollingLogic: converts between a float along the scroll axis and
 * a packed offset (x in the high 32 bits, y in the low 32 bits), reverses deltas when the
 * direction is reversed, and dispatches a scroll step to the scrollable state.
 */
package unnamed

class FlingHost(
    @JvmField val orientation: ScrollOrientation,
    @JvmField val state: ScrollState,
    @JvmField val reverseDirection: Boolean
) {
    /** The scope scroll steps go through: the state itself. */
    val scrollScope: ScrollState
        get() = state

    fun toOffset(value: Float): Long =
        if (orientation == ScrollOrientation.Horizontal) PackedPoint.pack(value, 0f) else PackedPoint.pack(0f, value)

    fun reverse(value: Float): Float = if (reverseDirection) -value else value

    fun toFloat(offset: Long): Float =
        if (orientation == ScrollOrientation.Horizontal) PackedPoint.x(offset) else PackedPoint.y(offset)

    /** The offset with its cross-axis component zeroed. */
    fun singleAxis(offset: Long): Long = toOffset(toFloat(offset))

    /** The component along the scroll axis. */
    fun axisValue(offset: Long): Float = toFloat(offset)

    /**
     * Scrolls the scope by the axis component of delta and gives back the consumed part as an
     * offset. source names where the delta came from (1 for the mouse wheel); with no nested
     * scroll parent here it changes nothing.
     */
    fun dispatchScroll(scope: ScrollState, delta: Long, source: Int): Long {
        val consumed = scope.scrollBy(reverse(toFloat(delta)))
        return toOffset(reverse(consumed))
    }
}

/*
 * Stand-in for the UI toolkit's MouseWheelScrollDelta: a packed offset (x in the high 32 bits, y in
 * the low 32 bits), the time of its event and whether it applies without animation.
 */
package unnamed

class FlingDelta(
    @JvmField val offset: Long,
    @JvmField val timeMillis: Long,
    @JvmField val immediate: Boolean
) {
    /** Adds the offsets, keeps the later time and ORs the flags. */
    operator fun plus(other: FlingDelta): FlingDelta =
        FlingDelta(PackedPoint.add(offset, other.offset), maxOf(timeMillis, other.timeMillis), immediate || other.immediate)
}

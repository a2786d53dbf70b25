/*
 * Stand-in for the UI toolkit's Velocity: two floats packed in one long, x in the high 32 bits and
 * y in the low 32 bits (px/sec).
 */
package unnamed

class FlingVelocity(@JvmField val packedValue: Long) {
    override fun equals(other: Any?): Boolean = other is FlingVelocity && other.packedValue == packedValue

    override fun hashCode(): Int = packedValue.hashCode()

    override fun toString(): String = Velocities.format(packedValue)
}

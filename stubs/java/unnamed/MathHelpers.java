/*
 * Stand-in for small Kotlin/UI-toolkit helpers: packing a velocity and an until-range.
 */
package unnamed;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class MathHelpers {
    private MathHelpers() {
    }

    /** x in the high 32 bits, y in the low 32 bits (the layout Velocities reads). */
    public static long packVelocity(float x, float y) {
        return ((long) Float.floatToRawIntBits(x) << 32) | (Float.floatToRawIntBits(y) & 0xffffffffL);
    }

    /** start until end: end excluded, empty when end <= start. */
    public static IntRange rangeUntil(int start, int end) {
        return RangesKt.until(start, end);
    }
}

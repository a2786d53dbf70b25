/*
 * Stand-in for the UI toolkit's Velocity / Offset packing: x and y of a packed
 * pair of floats, and copy with defaults.
 */
package unnamed;

public final class PackedPairs {
    private PackedPairs() {
    }

    /** copy(x, y); bit 1 of defaults keeps the old x, bit 2 the old y. */
    public static long copy(long packed, float x, float y, int defaults) {
        float newX = (defaults & 1) != 0 ? PackedPoint.x(packed) : x;
        float newY = (defaults & 2) != 0 ? PackedPoint.y(packed) : y;
        return PackedPoint.pack(newX, newY);
    }

    public static float x(long packed) {
        return PackedPoint.x(packed);
    }

    public static float y(long packed) {
        return PackedPoint.y(packed);
    }
}

/*
 * Stand-in (obfuscated name) for the UI toolkit's Velocity / Offset packing: x and y of a packed
 * pair of floats, and copy with defaults.
 */
package unnamed;

public final class zb2 {
    private zb2() {
    }

    /** copy(x, y); bit 1 of defaults keeps the old x, bit 2 the old y. */
    public static long a(long packed, float x, float y, int defaults) {
        float newX = (defaults & 1) != 0 ? PackedPoint.x(packed) : x;
        float newY = (defaults & 2) != 0 ? PackedPoint.y(packed) : y;
        return PackedPoint.pack(newX, newY);
    }

    public static float b(long packed) {
        return PackedPoint.x(packed);
    }

    public static float c(long packed) {
        return PackedPoint.y(packed);
    }
}

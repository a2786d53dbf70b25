/*
 * Stand-in for the UI toolkit's Offset packing: two floats (x in the high 32 bits, y in the low
 * 32 bits) held in one long. Read as a measured size (a Placeable), width is the high int and
 * height the low int.
 */
package unnamed;

public final class PackedPoint {
    public final long packed;
    /** The same value; callers read it under these names. */
    public final long packedValue;
    public final long value;
    public final int width;
    public final int height;

    public PackedPoint(long packed) {
        this.packed = packed;
        this.packedValue = packed;
        this.value = packed;
        this.width = (int) (packed >> 32);
        this.height = (int) packed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackedPoint && ((PackedPoint) o).packed == packed;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(packed);
    }

    @Override
    public String toString() {
        return "Offset(" + x(packed) + ", " + y(packed) + ")";
    }

    public static long pack(float x, float y) {
        return ((long) Float.floatToRawIntBits(x) << 32) | (Float.floatToRawIntBits(y) & 0xFFFFFFFFL);
    }

    public static float x(long packed) {
        return Float.intBitsToFloat((int) (packed >> 32));
    }

    public static float y(long packed) {
        return Float.intBitsToFloat((int) packed);
    }

    /** The component-wise sum of two packed points. */
    public static long add(long a, long b) {
        return pack(x(a) + x(b), y(a) + y(b));
    }
}

/*
 * Range helpers (Kotlin's RangesKt).
 */
package unnamed;

public final class Ranges {
    private Ranges() {}

    public static int coerceIn(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : (value > max ? max : value);
    }

    /** value limited to [min, max], as coerceIn does: an empty range (min above max) throws. */
    public static float clamp(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : (value > max ? max : value);
    }

    /** The ints from start up to, not including, end (`start until end`). */
    public static IndexRange exclusiveRange(int start, int end) {
        return new IndexRange(start, end);
    }

    public static IndexRange until(int start, int end) {
        return new IndexRange(start, end);
    }
}

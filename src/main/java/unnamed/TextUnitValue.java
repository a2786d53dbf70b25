/*
 * Wraps a long unit code as an object that is compared and hashed by its value, and prints it
 * through describe.
 */
package unnamed;

public final class TextUnitValue {
    public final long value;

    public TextUnitValue(long value) {
        this.value = value;
    }

    public static final boolean isSameValue(long first, long second) {
        return first == second;
    }

    /**
     * Only three codes have names: 0 is "Unspecified", 4294967296 (1L << 32) is "Sp" and
     * 8589934592 (2L << 32) is "Em". Every other value, including 1, gives "Invalid".
     */
    public static String describe(long unit) {
        if (isSameValue(unit, 0L)) {
            return "Unspecified";
        }
        if (isSameValue(unit, 4294967296L)) {
            return "Sp";
        }
        if (isSameValue(unit, 8589934592L)) {
            return "Em";
        }
        return "Invalid";
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof TextUnitValue)) {
            return false;
        }
        return this.value == ((TextUnitValue) other).value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return describe(this.value);
    }
}

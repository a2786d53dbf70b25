/*
 * Wraps a long unit code as an object that is compared and hashed by its value, and prints it
 * through describe.
 */
package unnamed;

public final class TextUnitValue {
    public final long value;

    public TextUnitValue(long j) {
        this.value = j;
    }

    public static final boolean isSameValue(long j, long j2) {
        return j == j2;
    }

    /**
     * Only three codes have names: 0 is "Unspecified", 4294967296 (1L << 32) is "Sp" and
     * 8589934592 (2L << 32) is "Em". Every other value, including 1, gives "Invalid".
     */
    public static String describe(long j) {
        if (isSameValue(j, 0L)) {
            return "Unspecified";
        }
        if (isSameValue(j, 4294967296L)) {
            return "Sp";
        }
        if (isSameValue(j, 8589934592L)) {
            return "Em";
        }
        return "Invalid";
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TextUnitValue)) {
            return false;
        }
        long j = this.value;
        long j2 = ((TextUnitValue) obj).value;
        return j == j2;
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

/*
 * Stand-in for the UI toolkit's updateChangedFlags: when a restart lambda passes its changed flags
 * on, each parameter's "same" / "static" knowledge becomes "uncertain" unless it is also "static",
 * and the force bit stays.
 */
package unnamed;

public final class FontFileReader {
    /** The low bit of each three-bit parameter group (after the force bit). */
    private static final int CHANGED_LOW_BITS = 0x12492492;
    private static final int CHANGED_HIGH_BITS = CHANGED_LOW_BITS << 1;
    private static final int CHANGED_MASK = ~(CHANGED_LOW_BITS | CHANGED_HIGH_BITS);

    private FontFileReader() {
    }

    public static int changedFlags(int flags) {
        int lowBits = flags & CHANGED_LOW_BITS;
        int highBits = flags & CHANGED_HIGH_BITS;
        return (flags & CHANGED_MASK) | (lowBits | (highBits >> 1)) | ((lowBits << 1) & highBits);
    }
}

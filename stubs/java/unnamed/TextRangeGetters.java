/*
 * Stand-in for the UI toolkit's TextRange getters on a packed range (start in the
 * high 32 bits, end in the low): collapsed and min.
 */
package unnamed;

public final class TextRangeGetters {
    private TextRangeGetters() {
    }

    /** Whether the range is empty (start equals end). */
    public static boolean collapsed(long range) {
        return (int) (range >> 32) == (int) range;
    }

    /** The smaller of start and end. */
    public static int min(long range) {
        return Math.min((int) (range >> 32), (int) range);
    }
}

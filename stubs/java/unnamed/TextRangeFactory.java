/*
 * Stand-in for the UI toolkit's TextRange(start, end): start in the high 32 bits,
 * end in the low 32 bits (as SelectionRange reads it).
 */
package unnamed;

public final class TextRangeFactory {
    private TextRangeFactory() {
    }

    public static long textRange(int start, int end) {
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("start and end cannot be negative. [start: " + start + ", end: " + end + "]");
        }
        return ((long) start << 32) | (end & 0xFFFFFFFFL);
    }
}

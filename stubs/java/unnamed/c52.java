/*
 * Stand-in (obfuscated name) for the UI toolkit's TextRange getters on a packed range (start in the
 * high 32 bits, end in the low): c is collapsed, f is min.
 */
package unnamed;

public final class c52 {
    private c52() {
    }

    /** Whether the range is empty (start equals end). */
    public static boolean c(long range) {
        return (int) (range >> 32) == (int) range;
    }

    /** The smaller of start and end. */
    public static int f(long range) {
        return Math.min((int) (range >> 32), (int) range);
    }
}

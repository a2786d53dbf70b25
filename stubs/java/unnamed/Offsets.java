/*
 * Stand-in for the equality of the UI toolkit's packed Offset, and its initial (zero) offset.
 */
package unnamed;

public final class Offsets {
    /** Offset(0, 0), packed. */
    public static final long INITIAL = 0L;

    private Offsets() {
    }

    public static boolean equal(long a, long b) {
        return a == b;
    }
}

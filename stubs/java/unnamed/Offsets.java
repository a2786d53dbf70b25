/*
 * Stand-in for the equality of the UI toolkit's packed Offset.
 */
package unnamed;

public final class Offsets {
    private Offsets() {
    }

    public static boolean equal(long a, long b) {
        return a == b;
    }
}

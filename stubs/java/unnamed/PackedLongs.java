/*
 * Stand-in for the equality of the UI toolkit's value classes over a long.
 */
package unnamed;

public final class PackedLongs {
    private PackedLongs() {
    }

    public static boolean equal(long a, long b) {
        return a == b;
    }
}

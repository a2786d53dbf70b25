/*
 * Stand-in for androidx.collection's throw helpers.
 */
package unnamed;

public final class ThrowHelpers {
    private ThrowHelpers() {
    }

    public static void throwIndexOutOfBounds(String message) {
        throw new IndexOutOfBoundsException(message);
    }
}

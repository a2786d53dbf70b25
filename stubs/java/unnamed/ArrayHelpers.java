/*
 * Stand-in for Kotlin's ArraysKt.copyInto on long arrays.
 */
package unnamed;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    /** Copies source[start, end) into destination from destinationOffset; returns destination. */
    public static long[] copyInto(long[] source, long[] destination, int destinationOffset, int start, int end) {
        System.arraycopy(source, start, destination, destinationOffset, end - start);
        return destination;
    }
}

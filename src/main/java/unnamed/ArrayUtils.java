/*
 * Array helpers (Kotlin's ArraysKt).
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * Zeroes every byte in place, so the caller's own array no longer holds its contents
     * afterward.
     */
    public static void clear(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // Copies a padded with zeros to the combined length, then fills the tail from b; lengths 3
        // and 2 give 5, with b starting at index 3.
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        // Throws here because Arrays.copyOfRange would not: when to is past the length it pads
        // with zeros.
        if (to > bytes.length) {
            throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + bytes.length + ").");
        }
        return Arrays.copyOfRange(bytes, from, to);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // The list is a fixed-size view over items: set writes through, add and remove throw.
        return Arrays.asList(items);
    }

    public static int[] plus(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return toSet(items);
    }

    /** The first n items. */
    public static <T> List<T> take(int n, T[] items) {
        // Clamps n to the length, so taking 5 of 3 items gives all 3; a negative n throws from
        // subList.
        return new ArrayList<>(Arrays.asList(items).subList(0, Math.min(n, items.length)));
    }

    public static <T> Set<T> toSet(T[] items) {
        // LinkedHashSet keeps first-seen order and drops later duplicates.
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** Kotlin's copyInto: src[startIndex, endIndex) into dst at destOffset. */
    public static long[] copyLongRange(long[] src, long[] dst, int destOffset, int startIndex, int endIndex) {
        // Copies endIndex - startIndex longs: startIndex 2 and endIndex 5 copy three.
        System.arraycopy(src, startIndex, dst, destOffset, endIndex - startIndex);
        return dst;
    }

    /**
     * Kotlin's copyInto with defaults: bit 2 of defaults takes destOffset 0, bit 4 startIndex 0;
     * the copy runs to the end of src.
     */
    public static int[] copyIntArray(int destOffset, int startIndex, int defaults, int[] src, int[] dst) {
        // defaults 6 sets both bits, so all of src goes to the front of dst.
        int offset = (defaults & 2) != 0 ? 0 : destOffset;
        int start = (defaults & 4) != 0 ? 0 : startIndex;
        // With start 1 and a 4-element src, three elements are copied.
        System.arraycopy(src, start, dst, offset, src.length - start);
        return dst;
    }
}

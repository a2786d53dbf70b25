/*
 * Stand-in for the UI toolkit's DpSize: width in the high 32 bits, height in the low 32, as floats.
 */
package unnamed;

public final class SizeUtils {
    private SizeUtils() {
    }

    public static float widthOf(long size) {
        return Float.intBitsToFloat((int) (size >> 32));
    }

    public static float heightOf(long size) {
        return Float.intBitsToFloat((int) size);
    }
}

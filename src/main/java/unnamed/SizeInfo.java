/*
 * A width and height packed into one long as two floats, width in the high 32 bits (Compose's
 * Size).
 */
package unnamed;

public final class SizeInfo {
    public final long packed;

    public SizeInfo(long packed) {
        this.packed = packed;
    }

    public static float width(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float height(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}

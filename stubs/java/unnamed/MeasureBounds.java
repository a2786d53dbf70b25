/*
 * Stand-in for the UI toolkit's Constraints: a packed long. Here each bound takes 16 bits: minWidth
 * in bits 0-15, maxWidth in 16-31, minHeight in 32-47, maxHeight in 48-63.
 */
package unnamed;

public final class MeasureBounds {
    public final long value;

    public MeasureBounds(long value) {
        this.value = value;
    }

    public static long pack(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        return (minWidth & 0xFFFFL) | (maxWidth & 0xFFFFL) << 16 | (minHeight & 0xFFFFL) << 32 | (maxHeight & 0xFFFFL) << 48;
    }

    /** The largest width allowed. */
    public static int width(long constraints) {
        return (int) ((constraints >>> 16) & 0xFFFF);
    }

    /** The largest height allowed. */
    public static int height(long constraints) {
        return (int) ((constraints >>> 48) & 0xFFFF);
    }

    /** The width a layout takes: the smallest width allowed. */
    public static int layoutWidth(long constraints) {
        return (int) (constraints & 0xFFFF);
    }

    /** The height a layout takes: the smallest height allowed. */
    public static int layoutHeight(long constraints) {
        return (int) ((constraints >>> 32) & 0xFFFF);
    }
}

/*
 * Stand-in for the UI toolkit's packed IntSize list: width in the high 32 bits, height in the low.
 */
package unnamed;

public final class MeasureList {
    public final long[] sizes;

    public MeasureList(long[] sizes) {
        this.sizes = sizes;
    }

    public int size() {
        return sizes.length;
    }

    public long get(int index) {
        return sizes[index];
    }
}

/*
 * Stand-in for building a popup's IntRect from a packed Offset (rounded to ints) and a packed size.
 */
package unnamed;

public final class IntOffsetFactory {
    private IntOffsetFactory() {
    }

    public static OffsetSize create(long position, long size) {
        int x = Math.round(PackedPoint.x(position));
        int y = Math.round(PackedPoint.y(position));
        return new OffsetSize(((long) x << 32) | (y & 0xFFFFFFFFL), size);
    }
}

/*
 * Stand-in for the UI toolkit's IntRect of a popup: a packed IntOffset and a packed IntSize.
 */
package unnamed;

public final class OffsetSize {
    public final long offset;
    public final long size;

    public OffsetSize(long offset, long size) {
        this.offset = offset;
        this.size = size;
    }
}

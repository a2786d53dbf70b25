/*
 * Stand-in for the layout library's boxed IntSize: a width and a height packed in a long, the
 * width in the high half and the height in the low half.
 */
package unnamed;

public final class OffsetTransform {
    public final long packedValue;

    public OffsetTransform(long packedValue) {
        this.packedValue = packedValue;
    }
}

/*
 * Stand-in for the layout library's boxed IntOffset: a pair of ints packed in a long, x in the
 * high half and y in the low half.
 */
package unnamed;

public final class ScaleTransform {
    public final long packedValue;

    public ScaleTransform(long packedValue) {
        this.packedValue = packedValue;
    }
}

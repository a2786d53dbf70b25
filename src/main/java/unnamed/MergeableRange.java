/*
 * Immutable pair of packed long values with a flag. Two ranges can be merged into a new one.
 */
package unnamed;

public final class MergeableRange {
    public final long start;
    public final long end;
    public final boolean flag;

    public MergeableRange(final long start, final long end, final boolean flag) {
        this.start = start;
        this.end = end;
        this.flag = flag;
    }

    /**
     * Adds the starts with PackedPoint.add, keeps the larger end and ORs the flags. It returns a
     * new instance and leaves both inputs unchanged.
     */
    public final MergeableRange merge(final MergeableRange other) {
        return new MergeableRange(
                PackedPoint.add(this.start, other.start),
                Math.max(this.end, other.end),
                this.flag || other.flag
        );
    }
}

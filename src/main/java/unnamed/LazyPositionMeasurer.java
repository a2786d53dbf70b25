/*
 * Measures a single child and reports its size as a packed long, with width in the high 32 bits
 * and height in the low 32. Lookahead passes store the placeable and size in the start fields and
 * lay out through startHandler. Main passes use the end fields and endHandler. When a cache is
 * set, the main-pass size is read from the cache entry instead of the raw measurement.
 * lastPosition records the most recent main-pass size, and reset restores its unset marker.
 */
package unnamed;

public final class LazyPositionMeasurer extends PositionMeasurerBase {
    public LazyCache cache;
    public StateHolder measurer;
    public LazyListener listener;
    public final MeasureHandler startHandler;
    public final MeasureHandler endHandler;
    public long lastPosition;
    public long startOffset;
    public long endOffset;
    public PackedPoint startMeasure;
    public PackedPoint endMeasure;

    public LazyPositionMeasurer(LazyCache cache, StateHolder measure, LazyListener remove) {
        this.cache = cache;
        this.measurer = measure;
        this.listener = remove;
        this.startOffset = 0L;
        this.endOffset = 0L;
        this.startHandler = new MeasureHandler(this, (byte) 1);
        this.endHandler = new MeasureHandler(this, (byte) 0);
        // both halves hold Integer.MIN_VALUE: nothing recorded yet
        this.lastPosition = -9223372034707292160L;
    }

    @Override
    public final void reset() {
        this.lastPosition = -9223372034707292160L;
    }

    @Override
    public final LayoutResult measure(MeasuringScope measureScope, MeasurableItem measurable, long constraints) {
        PackedPoint placeable = measurable.measure(constraints);
        long packedSize;
        if (measureScope.isLookahead()) {
            // Example: width 100 and height 40 pack to 0x0000006400000028. The mask stops a
            // negative height from setting high bits.
            packedSize = (long) placeable.width << 32 | placeable.height & 4294967295L;
        } else {
            LazyCache cache = this.cache;
            int width = placeable.width;
            if (cache == null) {
                packedSize = (long) width << 32 | placeable.height & 4294967295L;
                this.lastPosition = packedSize;
            } else {
                long measured = placeable.height & 4294967295L | (long) width << 32;
                // The cache entry is built from two SizeLambdas over the measured size, and
                // the size actually reported is the entry's packed value, which need not equal the
                // measurement.
                CacheEntry entry = cache.create(new SizeLambda(this, measured, (byte) 0), null, null, new SizeLambda(this, measured, (byte) 1));
                packedSize = ((PositionValue) entry.getValue()).packed;
                this.lastPosition = ((PositionValue) entry.getValue()).packed;
            }
        }
        boolean lookahead = measureScope.isLookahead();
        LayoutMap map = LayoutMap.EMPTY;
        if (lookahead) {
            this.startMeasure = placeable;
            this.startOffset = packedSize;
            // Unpacks the size: the high half is the width and the low half is the height.
            return measureScope.layout(((int) (packedSize >> 32)), ((int) (packedSize & 4294967295L)), map, this.startHandler);
        }
        this.endMeasure = placeable;
        this.endOffset = packedSize;
        return measureScope.layout(((int) (packedSize >> 32)), ((int) (packedSize & 4294967295L)), map, this.endHandler);
    }
}

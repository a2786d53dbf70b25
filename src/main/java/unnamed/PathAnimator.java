/*
 * Tracks the drawing parameters of an animated path: two packed offsets, an optional transform and
 * a packed size. setParameters stores whatever differs and returns whether anything changed.
 * update reapplies a segment only when the timestamp moves forward.
 */
package unnamed;

public final class PathAnimator {
    public Segment segment;
    public long packedSize;
    public float[] transform;
    public final FloatPool buffer;
    public long lastTimestamp;
    public long offsetA;
    public long offsetB;

    public PathAnimator() {
        FloatPool instance = EmptyPool.EMPTY;
        this.buffer = new FloatPool();
        this.lastTimestamp = -1L;
        this.offsetA = 0L;
        this.offsetB = 0L;
    }

    public final boolean setParameters(long b, long a, float[] transform, int width, int height) {
        boolean changed = false;
        if (!Offsets.equal(a, offsetA)) {
            offsetA = a;
            changed = true;
        }
        if (!Offsets.equal(b, offsetB)) {
            offsetB = b;
            changed = true;
        }
        // Any non-null transform counts as a change, even when it is the same array as before.
        if (transform != null) {
            this.transform = transform;
            changed = true;
        }
        // Packs width into the high 32 bits and height into the low 32, so 100 by 50 becomes (100
        // << 32) | 50.
        long packed = ((long) width << 32) | (height & 0xFFFFFFFFL);
        if (packed != this.packedSize) {
            this.packedSize = packed;
            changed = true;
        }
        return changed;
    }

    public final void update(Segment segment, long width, long height, float[] array, long timestamp) {
        // A segment whose time is Long.MIN_VALUE always updates. Otherwise only a strictly later
        // timestamp does: time 100 with timestamp 100 is skipped, and timestamp 101 applies.
        if (timestamp - segment.time > 0 || segment.time == Long.MIN_VALUE) {
            segment.time = timestamp;
            segment.apply(segment.phase, segment.weight, width, height, array);
        }
    }
}

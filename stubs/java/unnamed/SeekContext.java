/*
 * Stand-in for a seekable timeline: its current and lowest started times, and the segments active at a time.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SeekContext implements SeekHost {
    public long currentTime;
    public long lowestTime = Long.MAX_VALUE;
    public final List<Segment> segments = new ArrayList<>();

    /** The segments whose last run time is at or before the given time. */
    public Segment[] segmentsAt(long time) {
        List<Segment> out = new ArrayList<>();
        for (Segment s : segments) {
            if (s.time <= time) out.add(s);
        }
        return out.toArray(new Segment[0]);
    }
}

/*
 * Stand-in for the UI toolkit's AndroidPathMeasure: wraps an android PathMeasure.
 */
package unnamed;

import android.graphics.PathMeasure;

public final class MeasureHandle {
    public final PathMeasure measure = new PathMeasure();

    /** getSegment: the part of the measured path from start to stop, appended to destination. */
    public boolean segment(float start, float stop, PathHandle destination) {
        return measure.getSegment(start, stop, destination.path, true);
    }
}

/*
 * Stand-in for one animated path segment: when it last ran, its phase and weight, and the step
 * that writes its points for a size into an array.
 */
package unnamed;

public class Segment {
    public long time = Long.MIN_VALUE;
    public float phase;
    public float weight;

    /** Writes the segment's start and end points, scaled by phase and weight to the size. */
    public void apply(float phase, float weight, long width, long height, float[] out) {
        if (out == null || out.length < 4) {
            return;
        }
        out[0] = phase * width;
        out[1] = phase * height;
        out[2] = (phase + weight) * width;
        out[3] = (phase + weight) * height;
    }
}

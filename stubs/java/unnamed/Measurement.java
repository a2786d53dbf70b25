/*
 * Stand-in for a measured line of a lazy layout: the packed sizes of its items, or null.
 */
package unnamed;

public final class Measurement {
    public final MeasureList measures;

    public Measurement(MeasureList measures) {
        this.measures = measures;
    }
}

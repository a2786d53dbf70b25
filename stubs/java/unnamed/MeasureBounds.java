/*
 * Stand-in for the UI toolkit's Constraints: a packed long.
 */
package unnamed;

public final class MeasureBounds {
    public final long value;

    public MeasureBounds(long value) {
        this.value = value;
    }
}

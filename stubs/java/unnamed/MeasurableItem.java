/*
 * Stand-in for the UI toolkit's Measurable: measuring under packed constraints gives the measured
 * child (a Placeable; its width and height are read from the PackedPoint).
 */
package unnamed;

public interface MeasurableItem {
    PackedPoint measure(long constraints);
}

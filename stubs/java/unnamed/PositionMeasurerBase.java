/*
 * Stand-in for the UI toolkit's LayoutModifierNode: a node that measures its one child and lays it
 * out, and forgets what it recorded when it is reset for reuse.
 */
package unnamed;

public abstract class PositionMeasurerBase extends ElementNode {
    public abstract void reset();

    public abstract LayoutResult measure(MeasuringScope scope, MeasurableItem measurable, long constraints);
}

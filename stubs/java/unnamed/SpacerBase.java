/*
 * Stand-in for the base of the layout steps a measure pass runs: the number of int and object
 * arguments a step takes, and what it does.
 */
package unnamed;

public abstract class SpacerBase {
    public final int ints;
    public final int objects;

    public SpacerBase(int ints, int objects, int defaults) {
        this.ints = (defaults & 1) != 0 ? 0 : ints;
        this.objects = (defaults & 2) != 0 ? 0 : objects;
    }

    public abstract void execute(MeasureContext context, LayoutArrangement arrangement, Sizer sizer, LayoutConstraints constraints, MeasureInfo measureInfo);
}

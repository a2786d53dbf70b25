/*
 * Stand-in for the placement block of a LazyPositionMeasurer pass: kind 1 places the child
 * measured in the lookahead pass, kind 0 the one measured in the main pass.
 */
package unnamed;

public final class MeasureHandler {
    public final LazyPositionMeasurer node;
    public final byte kind;

    public MeasureHandler(LazyPositionMeasurer node, byte kind) {
        this.node = node;
        this.kind = kind;
    }
}

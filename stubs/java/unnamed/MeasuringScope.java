/*
 * Stand-in for the UI toolkit's MeasureScope: whether this is the lookahead pass, and layout,
 * which gives the measure result of a size, its alignment lines and the block that places the
 * child.
 */
package unnamed;

public interface MeasuringScope {
    boolean isLookahead();

    default LayoutResult layout(int width, int height, LayoutMap alignmentLines, MeasureHandler placement) {
        return new LayoutResult(width, height, alignmentLines, placement);
    }
}

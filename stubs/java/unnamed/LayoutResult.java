/*
 * Stand-in for the UI toolkit's MeasureResult: the laid-out size, the alignment lines and the block
 * that places the children.
 */
package unnamed;

public final class LayoutResult {
    public final int width;
    public final int height;
    public final LayoutMap alignmentLines;
    public final MeasureHandler placement;

    public LayoutResult(int width, int height, LayoutMap alignmentLines, MeasureHandler placement) {
        this.width = width;
        this.height = height;
        this.alignmentLines = alignmentLines;
        this.placement = placement;
    }
}

/*
 * Stand-in for the UI toolkit's NodeCoordinator, as far as layer drawing goes: its node, the canvas
 * and layer of the current draw, whether the draw was skipped, and whether its layer needs a redraw.
 */
package unnamed;

public class LayerCoordinator {
    /** Run when a state read during the draw changes: the layer must be redrawn. */
    public static final CommitCallback ON_COMMIT = scope -> ((LayerCoordinator) scope).layerInvalidated = true;

    public final LayoutNodeEntity layoutNode;
    public Cont drawCanvas;
    public Pass drawLayer;
    public boolean drawSkipped;
    public boolean layerInvalidated;

    public LayerCoordinator(LayoutNodeEntity layoutNode) {
        this.layoutNode = layoutNode;
    }
}

/*
 * Stand-in for the modifier that records a context menu anchor's coordinates once placed.
 */
package unnamed;

public final class OffsetModifier {
    public final AnchorState anchor;

    public OffsetModifier(AnchorState anchor) {
        this.anchor = anchor;
    }

    /** Called when the anchor is placed. */
    public void onGloballyPositioned(LayoutCoordinatesHolder coordinates) {
        anchor.anchorCoordinates.setValue(coordinates);
    }
}

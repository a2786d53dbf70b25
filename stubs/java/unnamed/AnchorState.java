/*
 * Stand-in for the context menu's anchor: a state holding the anchor's layout coordinates, null
 * until the anchor is placed.
 */
package unnamed;

public final class AnchorState {
    public final StateSlot anchorCoordinates = new StateSlot(null);
}

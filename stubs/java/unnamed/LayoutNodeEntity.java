/*
 * Stand-in for the UI toolkit's LayoutNode: attached while it has an owner.
 */
package unnamed;

public class LayoutNodeEntity {
    public Object owner;
    /** The node's layout state, whose owner node gives the target of actions on this node. */
    public LayoutState layoutState = new LayoutState();

    public boolean isAttached() {
        return owner != null;
    }
}

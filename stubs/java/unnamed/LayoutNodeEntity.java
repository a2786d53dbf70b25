/*
 * Stand-in for the UI toolkit's LayoutNode: attached while it has an owner.
 */
package unnamed;

public class LayoutNodeEntity {
    public Object owner;

    public boolean isAttached() {
        return owner != null;
    }
}

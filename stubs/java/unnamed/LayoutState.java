/*
 * Stand-in for a layout node's layout delegate: the owner node it reports to.
 */
package unnamed;

public final class LayoutState {
    public OwnerNode owner = new OwnerNode();
}

/*
 * Stand-in for the UI toolkit's requireOwner.
 */
package unnamed;

public final class Owners {
    private Owners() {
    }

    public static Object requireOwner(LayoutNodeEntity node) {
        Object owner = node.owner;
        if (owner == null) {
            throw new IllegalStateException("LayoutNode should be attached to an owner");
        }
        return owner;
    }
}

/*
 * Stand-in for a node of the UI toolkit's modifier chain: the object actions go to, and the node
 * it delegates to when there is one.
 */
package unnamed;

public final class OwnerNode {
    public OwnerNode delegate;
    public Object target;
}

/*
 * Stand-in for the UI toolkit's ComposeUiNode.Constructor: the factory of new layout nodes.
 */
package unnamed;

public final class NodeFactories {
    public static final Callback CONSTRUCTOR = ComposeNode::new;

    private NodeFactories() {
    }
}

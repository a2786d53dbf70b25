/*
 * Stand-in for the UI toolkit's ComposeUiNode setters: the property of a node a value goes to.
 */
package unnamed;

public final class NodeSetter {
    public final String name;

    public NodeSetter(String name) {
        this.name = name;
    }
}

/*
 * Stand-in for the UI toolkit's ModifierNodeElement: builds the node it describes, and copies its
 * values into an existing node so the node is reused.
 */
package unnamed;

public abstract class NodeElement {
    public abstract ElementNode create();

    public abstract void update(ElementNode node);
}

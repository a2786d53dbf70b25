/*
 * Stand-in for a modifier node that takes pointer input through its pointer-input node.
 */
package unnamed;

public final class PointerInputModifierNode {
    public final PointerInputNode pointerInput;

    public PointerInputModifierNode(PointerInputNode pointerInput) {
        this.pointerInput = pointerInput;
    }
}

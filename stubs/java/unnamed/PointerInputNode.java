/*
 * Stand-in for the UI toolkit's SuspendingPointerInputModifierNode: a is the scope in which its
 * gesture blocks await pointer events.
 */
package unnamed;

public final class PointerInputNode {
    public final PointerEventQueue a;

    public PointerInputNode(PointerEventQueue events) {
        this.a = events;
    }
}

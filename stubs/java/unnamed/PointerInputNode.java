/*
 * Stand-in for the UI toolkit's SuspendingPointerInputModifierNode: pointerEvents is the scope in
 * which its gesture blocks await pointer events.
 */
package unnamed;

public final class PointerInputNode {
    public final PointerEventQueue pointerEvents;

    public PointerInputNode(PointerEventQueue events) {
        this.pointerEvents = events;
    }
}

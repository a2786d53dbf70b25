/*
 * Stand-in for the UI toolkit's pointer-input state; EMPTY is the state before any event.
 */
package unnamed;

public final class PointerState {
    public static final PointerState EMPTY = new PointerState();
}

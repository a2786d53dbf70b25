/*
 * Stand-in for the UI toolkit's MutableState holding the pending press.
 */
package unnamed;

public final class PendingPressState {
    public Object value;
}

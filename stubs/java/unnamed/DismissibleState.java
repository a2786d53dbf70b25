/*
 * Stand-in for a dismissible state (tooltip-like) that an effect hides after a
 * delay: visible while shown; dismiss hides it.
 */
package unnamed;

public final class DismissibleState {
    public boolean visible;

    public DismissibleState(boolean visible) {
        this.visible = visible;
    }

    /** Dismisses the state. */
    public static void dismiss(DismissibleState state) {
        state.visible = false;
    }
}

/*
 * Stand-in (obfuscated name) for a dismissible state (tooltip-like) that an effect hides after a
 * delay: visible while shown; a hides it.
 */
package unnamed;

public final class tc0 {
    public boolean visible;

    public tc0(boolean visible) {
        this.visible = visible;
    }

    /** Dismisses the state. */
    public static void a(tc0 state) {
        state.visible = false;
    }
}

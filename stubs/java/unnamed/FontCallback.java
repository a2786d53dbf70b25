/*
 * Stand-in for the modifiers a clickable surface chains: clickable (shape, indication, enabled,
 * click action), the container semantics, and materializing for the composer.
 */
package unnamed;

public final class FontCallback {
    private FontCallback() {
    }

    /** Modifier.clickable with the defaults mask of its synthetic overload. */
    public static ComposeState withClick(ComposeState modifier, Shape shape, ResultCallbackHolder indication, boolean enabled,
            Object role, Callback onClick, int defaults) {
        return new ModifierChain(modifier, new Object[] {shape, indication, enabled, role, onClick});
    }

    /** semantics(isContainer = true). */
    public static ComposeState asContainer(ComposeState modifier) {
        return new ModifierChain(modifier, "isContainer");
    }

    /** Plain modifiers, as all are here, need nothing resolved. */
    public static ComposeState materialize(ComposerScope composer, ComposeState modifier) {
        return modifier;
    }
}

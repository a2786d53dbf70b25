/*
 * Stand-in for the UI toolkit's Modifier companion: the empty modifier that chains start from.
 */
package unnamed;

public final class RememberContext {
    public static final RememberContext DEFAULT = new RememberContext();

    private RememberContext() {
    }
}

/*
 * Stand-in for the UI toolkit's Modifier companion: the empty modifier.
 */
package unnamed;

public final class EmptyModifier {
    public static final EmptyModifier INSTANCE = new EmptyModifier();

    private EmptyModifier() {
    }
}

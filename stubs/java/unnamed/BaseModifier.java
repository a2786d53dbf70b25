/*
 * Stand-in for the UI toolkit's empty Modifier.
 */
package unnamed;

public final class BaseModifier implements UiModifier {
    public static final BaseModifier INSTANCE = new BaseModifier();

    private BaseModifier() {
    }
}

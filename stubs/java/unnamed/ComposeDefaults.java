/*
 * Stand-in for the UI toolkit's ComposeUiNode companion object.
 */
package unnamed;

public final class ComposeDefaults {
    public static final ComposeDefaults INSTANCE = new ComposeDefaults();

    private ComposeDefaults() {
    }
}

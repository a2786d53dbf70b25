/*
 * Stand-in for the UI toolkit's SemanticsActions keys.
 */
package unnamed;

public final class SemanticsActions {
    /** The key of a node's custom accessibility action. */
    public static final String actionKey = "CustomAction";

    private SemanticsActions() {
    }
}

/*
 * Stand-in for the UI toolkit's AccessibilityAction: an optional label and the action.
 */
package unnamed;

public final class LabeledAction {
    public final String label;
    public final Callback action;

    public LabeledAction(String label, Callback action) {
        this.label = label;
        this.action = action;
    }
}

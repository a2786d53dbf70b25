/*
 * Stand-in for a composable that runs a content slot with the current value of a state.
 */
package unnamed;

public final class SlotBinder {
    private SlotBinder() {
    }

    public static void bindSlot(ComposeState state, ComposableSlot content, ComposerScope scope, int changed) {
        content.invoke(state.getValue(), scope, changed);
    }
}

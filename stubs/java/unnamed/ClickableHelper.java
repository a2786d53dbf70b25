/*
 * Stand-in for the clickable icon composable: emits a node with its modifier, click action and
 * checked state.
 */
package unnamed;

public final class ClickableHelper {
    public final UiModifier modifier;
    public final Callback onClick;
    public final boolean checked;

    private ClickableHelper(UiModifier modifier, Callback onClick, boolean checked) {
        this.modifier = modifier;
        this.onClick = onClick;
        this.checked = checked;
    }

    public static void render(UiModifier modifier, Callback onClick, boolean checked, ComposerScope composer, int changed) {
        composer.emit(new ClickableHelper(modifier, onClick, checked));
    }
}

/*
 * Stand-in for the picker's clickable surface composable: a surface node with its shape, then the
 * content; the click action is kept on the node.
 */
package unnamed;

public final class PickerSurface {
    public final boolean enabled;
    public final ShapePath shape;
    public final LambdaAction onClick;

    private PickerSurface(boolean enabled, ShapePath shape, LambdaAction onClick) {
        this.enabled = enabled;
        this.shape = shape;
        this.onClick = onClick;
    }

    public static void render(boolean enabled, ShapePath shape, LambdaAction onClick, DecaySpec interaction,
            ComposableSlot content, ComposerScope composer, int changed) {
        composer.emit(new PickerSurface(enabled, shape, onClick));
        content.invoke(interaction, composer, changed);
    }
}

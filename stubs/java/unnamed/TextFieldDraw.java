/*
 * Stand-in for the UI toolkit's text context-menu composable: shows the data in the menu state and
 * emits it.
 */
package unnamed;

public final class TextFieldDraw {
    private TextFieldDraw() {
    }

    public static void draw(TextContextMenuState state, ContextMenuData data, ComposerScope scope, int changed) {
        state.shown = data;
        scope.emit(data);
    }
}

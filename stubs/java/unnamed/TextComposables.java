/*
 * Stand-in for the UI toolkit's Text composable: emits the text (style arguments aside).
 */
package unnamed;

public final class TextComposables {
    private TextComposables() {
    }

    public static void text(String text, Object modifier, long color, long fontSize, long letterSpacing, Object fontStyle,
            long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, Object style, ComposerScope scope,
            int changed, int changed1, int defaults) {
        scope.emit(text);
    }
}

/*
 * Stand-in for the Material Text composable: emits a text node with the string and its modifier.
 */
package unnamed;

public final class RippleHost {
    public final String text;
    public final ComposeState modifier;

    private RippleHost(String text, ComposeState modifier) {
        this.text = text;
        this.modifier = modifier;
    }

    public static void show(String text, ComposeState modifier, long color, long fontSize, long letterSpacing,
            Object textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines,
            Object style, ComposerScope composer, int changed, int changed1, int defaults) {
        composer.emit(new RippleHost(text, modifier));
    }
}

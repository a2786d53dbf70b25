/*
 * Stand-in for the UI toolkit's composable that shows content under a transformation: the
 * content slot gets the transformation.
 */
package unnamed;

public final class TransformedContent {
    private TransformedContent() {
    }

    public static void render(Transformation transformation, ComposableSlot content, ComposerScope composer, int changed) {
        content.invoke(transformation, composer, changed);
    }
}

/*
 * Stand-in for the UI toolkit's Updater.set: a value goes to the current node when the node is
 * new or the value changed.
 */
package unnamed;

import java.util.Objects;

public final class ComposeLambdaSupport {
    private ComposeLambdaSupport() {
    }

    public static void set(Setter setter, ComposerScope composer, Object value) {
        ComposeNode node = composer.currentNode;
        if (composer.inserting || !Objects.equals(node.properties.get(setter.name), value)) {
            node.properties.put(setter.name, value);
        }
    }
}

/*
 * Stand-in for the UI toolkit's Updater.set (a value goes to the current node when the node is
 * new or the value changed), and for a key base class whose key is the value holder it gives.
 */
package unnamed;

import java.util.Objects;

public abstract class KeyBase {
    protected KeyBase() {
    }

    public abstract ValueHolder getHolder();

    public static void set(NodeSetter setter, NodeComposer composer, Object value) {
        ComposeNode node = composer.currentNode;
        if (composer.inserting || !Objects.equals(node.properties.get(setter.name), value)) {
            node.properties.put(setter.name, value);
        }
    }

    /** The node takes the composer's compound key hash. */
    public static void updateKeyHash(NodeComposer composer) {
        set(ComposeNodes.SET_KEY_HASH, composer, Long.hashCode(composer.compoundKeyHash));
    }
}

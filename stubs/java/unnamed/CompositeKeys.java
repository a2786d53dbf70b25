/*
 * Stand-in for the UI toolkit's currentCompositeKeyHash: a hash of the open groups' keys.
 */
package unnamed;

public final class CompositeKeys {
    private CompositeKeys() {
    }

    public static int hash(ComposerScope composer) {
        int hash = 0;
        for (Object key : composer.groups) {
            hash = Integer.rotateLeft(hash, 3) ^ key.hashCode();
        }
        return hash;
    }
}

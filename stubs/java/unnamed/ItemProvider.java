/*
 * Stand-in for the UI toolkit's LazyLayoutItemProvider: the items, their keys, and each item's
 * content.
 */
package unnamed;

public interface ItemProvider {
    int size();

    Object keyAt(int index);

    /** The index of the item with this key, or -1. */
    int indexOf(Object key);

    void item(int index, Object key, ComposerScope scope);
}

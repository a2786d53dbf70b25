/*
 * Holds an old and a new item list with a shared offset, and decides whether two positions hold
 * the same item.
 */
package unnamed;

public final class ItemComparator {
    public final ListDiffer itemsReverser;
    public int offset;
    public ItemList oldItemsData;
    public ItemList newItemsData;
    public boolean needsReverse;
    public ItemsState dataState;

    public ItemComparator(final ListDiffer itemsReverser, final ItemsState dataState, final int offset, final ItemList oldItemsData, final ItemList newItemsData, final boolean needsReverse) {
        this.itemsReverser = itemsReverser;
        this.dataState = dataState;
        this.offset = offset;
        this.oldItemsData = oldItemsData;
        this.newItemsData = newItemsData;
        this.needsReverse = needsReverse;
    }

    /**
     * Both indices are relative to offset, so the lists are read at offset+oldPosition and offset+newPosition.
     */
    public final boolean areItemsSame(final int oldPosition, final int newPosition) {
        final int offset = this.offset;
        Object oldItem = this.oldItemsData.get(offset + oldPosition);
        Object newItem = this.newItemsData.get(offset + newPosition);
        // Unequal items still count as the same when their runtime classes match. For example, two
        // different Strings always match here.
        if (!Equality.areEqual(oldItem, newItem)) {
            return oldItem.getClass().equals(newItem.getClass());
        }
        return true;
    }
}

/*
 * Stand-in for an item of a selection, known by its id.
 */
package unnamed;

public final class SelectionItem {
    public final long id;

    public SelectionItem(long id) {
        this.id = id;
    }
}

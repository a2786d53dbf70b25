/*
 * Stand-in for a read-only list of fixed size over an array.
 */
package unnamed;

public final class FixedList {
    private final Object[] items;

    public FixedList(Object[] items) {
        this.items = items;
    }

    public int size() {
        return items.length;
    }

    public Object get(int index) {
        return items[index];
    }
}

/*
 * Stand-in for a list of items read by index during a diff.
 */
package unnamed;

import java.util.List;

public class ItemList {
    public final List<?> items;

    public ItemList(List<?> items) {
        this.items = items;
    }

    public Object get(int index) {
        return items.get(index);
    }
}

/*
 * Copies an iterable into a new list (Kotlin's toList).
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CollectionHelpers {
    private CollectionHelpers() {
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        List<T> all = new ArrayList<>();
        for (T item : items) {
            all.add(item);
        }
        return all;
    }
}

/*
 * Presizing hint for a list built from an iterable (Kotlin's collectionSizeOrDefault(10)).
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeHint(Iterable<?> items) {
        // A Collection gives its exact size and an IndexRange its own size; any other iterable
        // gets 10, only a capacity guess.
        if (items instanceof Collection) {
            return ((Collection<?>) items).size();
        }
        if (items instanceof IndexRange) {
            return ((IndexRange) items).size();
        }
        return 10;
    }

    /**
     * Both aliases return what sizeHint returns.
     */
    public static int sizeOrDefault(Iterable<?> items) {
        return sizeHint(items);
    }

    public static int sizeOf(Iterable<?> items) {
        return sizeHint(items);
    }
}

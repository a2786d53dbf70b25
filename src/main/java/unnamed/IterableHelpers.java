/*
 * Presizing hint for a list built from an iterable (Kotlin's collectionSizeOrDefault(10)).
 */
package unnamed;

import java.util.Collection;

public final class IterableHelpers {
    private IterableHelpers() {
    }

    public static int sizeHint(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}

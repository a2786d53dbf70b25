/*
 * The shared empty, read-only set (Kotlin's EmptySet).
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * AbstractSet builds contains, equals and hashCode on iterator and size, so this set equals any
 * empty set and hashes to 0; add throws UnsupportedOperationException.
 */
public final class EmptySet extends AbstractSet<Object> {
    public static final EmptySet INSTANCE = new EmptySet();

    private EmptySet() {
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}

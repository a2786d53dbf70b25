/*
 * The shared empty, read-only map (Kotlin's EmptyMap).
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * AbstractMap derives get, containsKey, size and iteration from entrySet, so the empty set makes
 * every lookup miss, and its put throws UnsupportedOperationException.
 */
public final class EmptyMap extends AbstractMap<Object, Object> {
    public static final EmptyMap INSTANCE = new EmptyMap();

    private EmptyMap() {
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<Map.Entry<Object, Object>> entrySet() {
        // The cast is unchecked, but the set holds no elements, so no entry of the wrong type can
        // ever be read from it.
        return (Set) EmptySet.INSTANCE;
    }
}

/*
 * Cast helpers (Kotlin's TypeIntrinsics).
 */
package unnamed;

import java.util.Map;

public final class TypeCasts {
    private TypeCasts() {
    }

    /**
     * Only the Map type is checked at run time, not its key or value types; null passes through
     * and a non-Map throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> asMutableMap(Object map) {
        return (Map<Object, Object>) map;
    }
}

/*
 * Stand-in for the animation library's visibility-threshold table: per animated value type, the
 * distance under which an animation of that type counts as arrived.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class VisibilityThresholds {
    public static final Map<Class<?>, Object> byType;

    static {
        // 4294967297L packs the pair (1, 1).
        Map<Class<?>, Object> map = new HashMap<>();
        map.put(Integer.class, 1);
        map.put(Float.class, 0.01F);
        map.put(ScaleTransform.class, new ScaleTransform(4294967297L));
        map.put(OffsetTransform.class, new OffsetTransform(4294967297L));
        byType = java.util.Collections.unmodifiableMap(map);
    }

    private VisibilityThresholds() {
    }
}

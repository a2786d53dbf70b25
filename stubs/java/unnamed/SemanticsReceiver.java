/*
 * Stand-in for the UI toolkit's SemanticsPropertyReceiver: semantics properties set by key.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class SemanticsReceiver {
    public final Map<Object, Object> properties = new LinkedHashMap<>();

    public void set(Object key, Object value) {
        properties.put(key, value);
    }
}

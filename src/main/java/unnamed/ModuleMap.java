/*
 * A read-only map built on its entry set (Kotlin's AbstractMap): a subclass gives getEntries, and
 * lookups, size and the key and value views read from it.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public abstract class ModuleMap<K, V> extends AbstractMap<K, V> {
    public abstract Set<Map.Entry<K, V>> getEntries();

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        return getEntries();
    }
}

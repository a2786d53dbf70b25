/*
 * Keeps, per key, the providers whose values are saved under that key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SaveRegistry {
    /**
     * Each key's list holds providers in registration order; a key stays in the map only while its
     * list is non-empty.
     */
    private final HashMap<String, List<Callback>> providers = new HashMap<>();

    public RegistryEntry registerProvider(final String key, final Callback provider) {
        List<Callback> list = providers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            providers.put(key, list);
        }
        list.add(provider);
        final List<Callback> held = list;
        // The returned entry removes one occurrence of this provider and drops the key once its
        // list empties, so a later registration under that key starts a new list.
        return () -> {
            held.remove(provider);
            if (held.isEmpty()) providers.remove(key);
        };
    }
}

/*
 * Stand-in for the UI toolkit's SnapshotStateObserver: runs a block for a scope and remembers which
 * callback to run for that scope when what it read changes.
 */
package unnamed;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ReadObserver {
    public final Map<Object, CommitCallback> observed = new IdentityHashMap<>();

    public void observeReads(Object scope, CommitCallback onChanged, DrawLambda block) {
        observed.put(scope, onChanged);
        block.invoke();
    }
}

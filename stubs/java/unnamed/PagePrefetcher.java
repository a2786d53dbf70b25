/*
 * Stand-in for the UI toolkit's LazyLayoutPrefetchState: a queue of page prefetches, run later by
 * the prefetch scheduler.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PagePrefetcher {
    public final List<PrefetchHandle> queue = new ArrayList<>();
    public final List<PrefetchRequest> requests = new ArrayList<>();

    public PrefetchHandle schedulePrefetch(int index, long constraints, Object context, PrefetchRequest request) {
        PrefetchHandle handle = new PrefetchHandle(index, constraints);
        queue.add(handle);
        requests.add(request);
        return handle;
    }
}

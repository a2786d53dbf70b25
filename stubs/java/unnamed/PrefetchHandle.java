/*
 * Stand-in for the UI toolkit's PrefetchHandle: a scheduled page prefetch that can be cancelled.
 */
package unnamed;

public final class PrefetchHandle {
    public final PagePrefetcher prefetcher;
    public final int index;
    public final long constraints;
    public boolean cancelled;

    public PrefetchHandle(PagePrefetcher prefetcher, int index, long constraints) {
        this.prefetcher = prefetcher;
        this.index = index;
        this.constraints = constraints;
    }

    public void cancel() {
        cancelled = true;
        prefetcher.queue.remove(this);
    }
}

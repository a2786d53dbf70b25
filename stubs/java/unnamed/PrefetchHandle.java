/*
 * Stand-in for the UI toolkit's PrefetchHandle: a scheduled page prefetch.
 */
package unnamed;

public final class PrefetchHandle {
    public final int index;
    public final long constraints;

    public PrefetchHandle(int index, long constraints) {
        this.index = index;
        this.constraints = constraints;
    }
}

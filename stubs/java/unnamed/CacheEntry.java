/*
 * Stand-in for the UI toolkit's State of a deferred animation: the value it started from and its
 * current value.
 */
package unnamed;

public final class CacheEntry {
    public final Object initial;
    public Object value;

    public CacheEntry(Object initial) {
        this.initial = initial;
        this.value = initial;
    }

    public Object getValue() {
        return value;
    }
}

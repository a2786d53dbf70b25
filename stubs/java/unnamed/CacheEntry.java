/*
 * Stand-in for the UI toolkit's State of a deferred animation: its current value, which starts at
 * the value the animation started from.
 */
package unnamed;

public final class CacheEntry {
    public Object value;

    public CacheEntry(Object initial) {
        this.value = initial;
    }

    public Object getValue() {
        return value;
    }
}

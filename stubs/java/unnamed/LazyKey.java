/*
 * Stand-in for the UI toolkit's cached lazy item content: the last known index of its key.
 */
package unnamed;

public final class LazyKey {
    public int index;
    public final Object value;

    public LazyKey(int index, Object value) {
        this.index = index;
        this.value = value;
    }
}

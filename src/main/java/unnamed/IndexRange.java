/*
 * The ints from start up to, not including, end (Kotlin's `start until end`).
 */
package unnamed;

import java.util.Iterator;

public final class IndexRange implements Iterable<Integer> {
    public final int start;
    public final int end;

    public IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int size() {
        return Math.max(0, end - start);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexRangeIterator(start, end);
    }
}

/*
 * Steps through an IndexRange; hasMore is false once the last int has been given.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexRangeIterator implements Iterator<Integer> {
    private final int end;
    private int next;
    public boolean hasMore;

    public IndexRangeIterator(int start, int end) {
        this.end = end;
        this.next = start;
        // A range with start not below end, such as (5, 5) or (7, 3), starts with hasMore false
        // and yields nothing.
        this.hasMore = start < end;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        // Post-increment returns the current int, then advances; for (2, 4) the first call returns
        // 2 with hasMore true, and the second returns 3 with hasMore false.
        int value = next++;
        hasMore = next < end;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}

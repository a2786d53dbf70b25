/*
 * Stand-in for androidx.collection's MutableLongList: a growable list of longs over a backing
 * array, of which the first size slots are in use.
 */
package unnamed;

public final class LongArrayList {
    public long[] content;
    public int size;

    public LongArrayList(int initialCapacity) {
        content = new long[initialCapacity];
    }

    public LongArrayList() {
        this(16);
    }
}

/*
 * Stand-in for the persistent map's TrieNodeBaseIterator: walks a node's buffer of keys and values
 * (two slots per entry) up to its data size.
 */
package unnamed;

import java.util.Iterator;

public abstract class ArrayIterator implements Iterator<Object> {
    public Object[] array = new Object[0];
    public int size;
    public int index;

    public void reset(Object[] array, int size, int index) {
        this.array = array;
        this.size = size;
        this.index = index;
    }

    @Override
    public boolean hasNext() {
        return index < size;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

/*
 * Stand-in for androidx.collection's index-based iterator over an array map's keys.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class NodeIterator implements Iterator {
    public final ArrayMapBase map;
    public int index;
    public boolean canRemove;

    public NodeIterator(ArrayMapBase map) {
        this.map = map;
    }

    @Override
    public boolean hasNext() {
        // Reads the map's live size; androidx.collection counts from its starting size.
        return index < map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        canRemove = true;
        return map.keyAt(index++);
    }

    @Override
    public void remove() {
        if (!canRemove) throw new IllegalStateException();
        map.removeAt(--index);
        canRemove = false;
    }
}

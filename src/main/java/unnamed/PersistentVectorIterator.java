/*
 * Walks a trie of 32-slot arrays in both directions. pathArray holds the chain of arrays from the
 * root down to the leaf that contains the current index, and alignPath rebuilds lower levels only
 * when the index crosses a node boundary.
 */
package unnamed;

public final class PersistentVectorIterator extends IndexedIterator {
    public boolean atLeafEnd;
    public int height;
    public Object[] pathArray;

    public PersistentVectorIterator(Object[] root, int index, int size, int height) {
        super(index, size);
        int back = 0;
        this.height = height;
        this.pathArray = new Object[height];
        // At the end position the path is built for index - 1, so previous can return the last
        // element right after decrementing.
        this.atLeafEnd = index == size;
        this.pathArray[0] = root;
        if (this.atLeafEnd) {
            back = 1;
        }
        updatePath(index - back, 1);
    }

    public final Object currentElement() {
        // The low five bits pick the slot in the leaf, so index 70 reads slot 6.
        int slot = this.index & 31;
        Object leaf = this.pathArray[this.height - 1];
        leaf.getClass();
        return ((Object[]) leaf)[slot];
    }

    public final void updatePath(int index, int level) {
        int shift = (this.height - level) * 5;
        while (level < this.height) {
            Object[] path = this.pathArray;
            Object node = path[level - 1];
            node.getClass();
            path[level] = ((Object[]) node)[BitMath.indexAt(index, shift)];
            shift -= 5;
            level++;
        }
    }

    public final void alignPath(int slot) {
        int shift = 0;
        while (true) {
            // Counts shifts from 0, in steps of 5, while BitMath.indexAt of the index equals the
            // target: 0 after next, 31 after previous. If only shift 0 matches, shift ends at 5 and
            // updatePath starts at level height - 1, reloading just the leaf.
            if (BitMath.indexAt(this.index, shift) != slot) {
                break;
            }
            shift += 5;
        }
        if (shift > 0) {
            updatePath(this.index, (this.height - 1) - (shift / 5) + 1);
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            Preconditions.noSuchElement();
            return null;
        }
        Object currentElement = currentElement();
        this.index++;
        // Reaching the end only sets atLeafEnd, and the path stays on the last leaf.
        if (this.index == this.size) {
            this.atLeafEnd = true;
            return currentElement;
        }
        alignPath(0);
        return currentElement;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            Preconditions.noSuchElement();
            return null;
        }
        this.index--;
        if (this.atLeafEnd) {
            this.atLeafEnd = false;
            return currentElement();
        }
        alignPath(31);
        return currentElement();
    }
}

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

    public PersistentVectorIterator(Object[] objArr, int i, int i2, int i3) {
        super(i, i2);
        int i4 = 0;
        this.height = i3;
        this.pathArray = new Object[i3];
        // At the end position the path is built for index - 1, so previous can return the last
        // element right after decrementing.
        this.atLeafEnd = i == i2;
        this.pathArray[0] = objArr;
        if (this.atLeafEnd) {
            i4 = 1;
        }
        updatePath(i - i4, 1);
    }

    public final Object currentElement() {
        int i2 = this.index;
        int i3 = this.height;
        // The low five bits pick the slot in the leaf, so index 70 reads slot 6.
        int i4 = i2 & 31;
        Object obj = this.pathArray[i3 - 1];
        obj.getClass();
        return ((Object[]) obj)[i4];
    }

    public final void updatePath(int i, int i2) {
        int i3 = (this.height - i2) * 5;
        while (i2 < this.height) {
            Object[] objArr = this.pathArray;
            Object obj = objArr[i2 - 1];
            obj.getClass();
            objArr[i2] = ((Object[]) obj)[BitMath.indexAt(i, i3)];
            i3 -= 5;
            i2++;
        }
    }

    public final void alignPath(int i) {
        int i2 = 0;
        while (true) {
            // Counts shifts from 0, in steps of 5, while BitMath.indexAt of the index equals the
            // target: 0 after next, 31 after previous. If only shift 0 matches, i2 ends at 5 and
            // updatePath starts at level height - 1, reloading just the leaf.
            if (BitMath.indexAt(this.index, i2) != i) {
                break;
            }
            i2 += 5;
        }
        if (i2 > 0) {
            updatePath(this.index, (this.height - 1) - (i2 / 5) + 1);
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

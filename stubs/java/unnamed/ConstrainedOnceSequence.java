/*
 * Stand-in for Kotlin's ConstrainedOnceSequence over an iterator: iterable once only.
 */
package unnamed;

import java.util.Iterator;

public final class ConstrainedOnceSequence implements Iterable {
    public Iterator iterator;
    /**
     * kind is only stored and never read; Kotlin's class takes just the sequence.
     */
    public final byte kind;

    public ConstrainedOnceSequence(Iterator iterator, byte kind) {
        this.iterator = iterator;
        this.kind = kind;
    }

    @Override
    public synchronized Iterator iterator() {
        Iterator it = this.iterator;
        if (it == null) throw new IllegalStateException("This sequence can be consumed only once.");
        this.iterator = null;
        return it;
    }
}

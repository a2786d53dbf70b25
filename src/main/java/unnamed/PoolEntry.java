/*
 * Reference-counted entry in an EntryPool. The first pin adds it to the pool's entries and pins
 * whatever entry pinnedChild holds, keeping it as parent. The last matching release removes it
 * from the pool and releases that parent.
 */
package unnamed;

public final class PoolEntry {
    public final Object key;
    public final EntryPool pool;
    public final StateSlot pinnedChild;
    public PoolEntry parent;
    public int refCount;
    public boolean disposed;
    public int slot;

    public final PoolEntry pin() {
        if (this.disposed) {
            Check.failState("Pin should not be called on an already disposed item ");
        }
        // Only the step from 0 to 1 registers the entry and pins the child; for example, two pins
        // add it once and leave refCount at 2, and two releases then dispose it.
        if (this.refCount == 0) {
            this.pool.entries.add(this);
            // pinnedChild is read only here, so a change made while the entry is pinned is not
            // picked up until the count drops to 0 and pin runs again.
            PoolEntry value = (PoolEntry) this.pinnedChild.getValue();
            if (value != null) {
                value.pin();
            } else {
                value = null;
            }
            this.parent = value;
        }
        this.refCount++;
        return this;
    }

    public final void release() {
        // A disposed entry ignores release.
        if (!this.disposed) {
            if (this.refCount <= 0) {
                Check.failState("Release should only be called once");
            }
            if (--this.refCount == 0) {
                this.dispose();
            }
        }
    }

    public final void dispose() {
        this.pool.entries.remove(this);
        PoolEntry parent = this.parent;
        if (parent != null) {
            parent.release();
        }
        this.parent = null;
    }

    public PoolEntry(Object object, EntryPool entryPool) {
        this.key = object;
        this.pool = entryPool;
        // slot starts at -1 and pinnedChild starts as a state holding null.
        this.slot = -1;
        this.pinnedChild = UtilityMethods.createState(null);
    }
}

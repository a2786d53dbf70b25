/*
 * Stand-in for kotlinx.coroutines' MutexImpl: its owner field and the updater that sets it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class MutexState {
    public static final AtomicReferenceFieldUpdater<MutexState, Object> OWNER =
            AtomicReferenceFieldUpdater.newUpdater(MutexState.class, Object.class, "owner");

    public volatile Object owner;

    /** Gives the lock up; the owner field is cleared. */
    public void unlock(Object expectedOwner) {
        OWNER.compareAndSet(this, expectedOwner, null);
    }
}

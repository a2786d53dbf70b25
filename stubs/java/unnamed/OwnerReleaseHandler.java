/*
 * Stand-in for kotlinx.coroutines' MutexImpl onCancellation handler: a resumed waiter that is cancelled gives the lock back.
 */
package unnamed;

public final class OwnerReleaseHandler implements TripleCallback {
    public final MutexState mutex;
    public final Object owner;

    public OwnerReleaseHandler(MutexState mutex, Object owner) {
        this.mutex = mutex;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object cause, Object value, Object context) {
        mutex.unlock(owner);
        return kotlin.Unit.INSTANCE;
    }
}

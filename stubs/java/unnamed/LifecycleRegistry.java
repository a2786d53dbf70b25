/*
 * Stand-in for androidx.lifecycle's LifecycleRegistry: the owner's lifecycle whose state is set directly.
 */
package unnamed;

import android.os.Looper;

public class LifecycleRegistry extends Lifecycle {
    public final SavedStateOwner owner;
    public final boolean enforceMainThread;
    public LifecycleState state = LifecycleState.INITIALIZED;

    public LifecycleRegistry(SavedStateOwner owner, boolean enforceMainThread) {
        this.owner = owner;
        this.enforceMainThread = enforceMainThread;
    }

    /** Throws where the main thread is enforced and the caller is on another thread. */
    public void throwIfNotPresent(String methodName) {
        if (enforceMainThread && Looper.getMainLooper() != null
                && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Method " + methodName + " must be called on the main thread");
        }
    }

    public void setCurrentState(LifecycleState state) {
        this.state = state;
    }

    @Override
    public LifecycleState getCurrentState() {
        return state;
    }
}

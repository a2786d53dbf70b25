/*
 * Stand-in for the lifecycle library's LifecycleRegistry: the current state, moved only on the main
 * thread.
 */
package unnamed;

import android.os.Looper;

public final class StateRegistry {
    public HostState state = HostState.INITIALIZED;

    public void checkThread(String methodName) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Method " + methodName + " must be called on the main thread");
        }
    }

    public void moveTo(HostState next) {
        state = next;
    }
}

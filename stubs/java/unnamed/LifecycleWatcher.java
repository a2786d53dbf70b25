/*
 * Stand-in for androidx.lifecycle's LifecycleEventObserver.
 */
package unnamed;

public interface LifecycleWatcher {
    void onStateChanged(LifecycleHolder source, LifecycleEvent event);
}

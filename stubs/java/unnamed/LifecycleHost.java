/*
 * Stand-in for androidx.lifecycle's Lifecycle, as a listener leaves it.
 */
package unnamed;

public interface LifecycleHost {
    void removeListener(LifecycleListener listener);
}

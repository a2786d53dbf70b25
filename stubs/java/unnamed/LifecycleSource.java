/*
 * Stand-in for androidx.lifecycle's Lifecycle as observers register on it.
 */
package unnamed;

public interface LifecycleSource {
    void addObserver(LifecycleWatcher observer);

    void removeObserver(LifecycleWatcher observer);
}

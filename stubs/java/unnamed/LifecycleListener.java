/*
 * Stand-in for androidx.lifecycle's DefaultLifecycleObserver, as an observer told of a resume.
 */
package unnamed;

public interface LifecycleListener {
    void onResume(LifecycleSource owner);
}

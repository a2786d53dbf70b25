/*
 * Stand-in for androidx.activity's Cancellable as a back callback's registration.
 */
package unnamed;

public interface CancellableTask {
    void cancel();
}

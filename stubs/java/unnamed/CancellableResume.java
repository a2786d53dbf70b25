/*
 * Stand-in for kotlinx.coroutines' CancellableContinuation: resumed with a result, or cancelled.
 */
package unnamed;

public interface CancellableResume {
    boolean cancel(Throwable cause);

    void resumeWith(Object result);
}

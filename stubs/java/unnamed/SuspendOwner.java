/*
 * Stand-in for the object whose suspend function a SuspendResultContinuation re-enters.
 */
package unnamed;

public interface SuspendOwner {
    Object execute(Object first, Object second, ContinuationFrame continuation);
}

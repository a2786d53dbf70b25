/*
 * Stand-in for a waiter of the UI toolkit's frame clock: the continuation to resume.
 */
package unnamed;

public final class PendingRequest {
    public final CancellableResume continuation;

    public PendingRequest(CancellableResume continuation) {
        this.continuation = continuation;
    }
}

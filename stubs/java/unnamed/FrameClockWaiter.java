/*
 * Stand-in for a waiter of the UI toolkit's frame clock: the continuation to resume.
 */
package unnamed;

public final class FrameClockWaiter {
    public final CancellableResume continuation;

    public FrameClockWaiter(CancellableResume continuation) {
        this.continuation = continuation;
    }
}

/*
 * Declares delayed resumption of a continuation, and a timed block that returns a disposable
 * handle.
 */
package unnamed;

/**
 * Schedules work after a delay.
 */
public interface Delay {

    void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation continuation);

    DisposableHandle
    invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context);
}

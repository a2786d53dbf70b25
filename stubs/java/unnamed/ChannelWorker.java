/*
 * Stand-in for the object whose suspend function a StateContinuation re-enters.
 */
package unnamed;

public interface ChannelWorker {
    Object process(Object first, Object second, ContinuationBase continuation);
}

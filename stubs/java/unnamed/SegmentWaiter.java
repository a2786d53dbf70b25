/*
 * Stand-in for kotlinx.coroutines' Waiter and CancellableContinuation members a mutex waiter forwards.
 */
package unnamed;

public interface SegmentWaiter {
    void onCancellation(QueueSegment segment, int index);

    TaskContext getContext();

    ResumeToken tryResume(Object value, TripleCallback onCancellation);

    void completeResume(Object token);
}

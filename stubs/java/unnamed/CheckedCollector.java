/*
 * Stand-in for kotlinx.coroutines' SafeCollector: passes each value on to the downstream sink in
 * the collecting context, and refuses emits once released.
 */
package unnamed;

public final class CheckedCollector implements FlowSink {
    public final FlowSink downstream;
    public kotlin.coroutines.CoroutineContext collectContext;

    public CheckedCollector(FlowSink downstream, kotlin.coroutines.CoroutineContext collectContext) {
        this.downstream = downstream;
        this.collectContext = collectContext;
    }

    @Override
    public Object emit(Object value, ContinuationRef continuation) {
        if (collectContext == null) {
            throw new IllegalStateException("Flow collector was released; emit is not allowed after collection ended");
        }
        return downstream.emit(value, continuation);
    }

    /** Ends the collection: later emits fail. */
    public void releaseIntercepted() {
        collectContext = null;
    }
}

/*
 * Stand-in for kotlinx.coroutines' FlowCollector: receives each emitted value.
 */
package unnamed;

public interface FlowSink {
    Object emit(Object value, ContinuationRef continuation);
}

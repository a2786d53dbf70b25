/*
 * Stand-in for kotlinx.coroutines' Flow: collecting runs the flow's block with the sink; the result
 * is the block's (or the suspension marker).
 */
package unnamed;

public interface FlowSource {
    Object runWithScope(FlowSink sink, ContinuationRef continuation);
}

/*
 * Stand-in for the UI toolkit's content-capture bookkeeping: items by index, and a flow that
 * signals each update (the latest signal is kept for a late collector).
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class ContentCaptureTracker {
    public final Map<Integer, Object> items = new HashMap<>();
    public final MutableSharedFlow<Object> updates = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);

    public void putObject(int index, Object item) {
        items.put(index, item);
    }
}

/*
 * Stand-in for the UI toolkit's remember-observer dispatch of a change list: events queued for
 * dispatch, and the observers forgotten.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ActionSink {
    public final List<Object> events = new ArrayList<>();
    public final List<SignalEvent> forgotten = new ArrayList<>();

    public void forget(SignalEvent event) {
        forgotten.add(event);
        event.onForgotten();
    }
}

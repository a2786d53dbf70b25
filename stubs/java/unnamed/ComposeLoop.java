/*
 * Stand-in for the UI toolkit's slot-table walk that events are sent to: each event with the step
 * it was sent at.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ComposeLoop {
    public final List<Integer> steps = new ArrayList<>();
    public final List<Object> events = new ArrayList<>();

    public void send(int step, Object event) {
        steps.add(step);
        events.add(event);
    }
}

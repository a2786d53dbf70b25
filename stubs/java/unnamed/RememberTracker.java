/*
 * Stand-in for the UI toolkit's RememberManager: the values forgotten while changes apply.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class RememberTracker {
    public final List<Object> forgotten = new ArrayList<>();

    public void forget(Object value) {
        forgotten.add(value);
    }
}

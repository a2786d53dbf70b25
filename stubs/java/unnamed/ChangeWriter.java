/*
 * Stand-in for the UI toolkit's composer change-list writer: operations wait in pending until a
 * flush moves them, in order, onto the change list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ChangeWriter {
    public final ChangeList changes = new ChangeList();
    public final List<Object> pending = new ArrayList<>();

    public void flushPending(boolean force) {
        for (Object operation : pending) {
            changes.operations.addLast(operation);
        }
        pending.clear();
    }
}

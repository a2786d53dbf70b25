/*
 * Stand-in for the UI toolkit's SlotWriter: a list of groups (each the list of nodes it holds)
 * walked by a cursor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SlotEditor {
    public final List<List<Object>> groups = new ArrayList<>();
    public int currentGroup;

    /** Moves past the current group. */
    public void skipGroup() {
        currentGroup++;
    }
}

/*
 * Stand-in for the UI toolkit's pinned-items list: the entries currently pinned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class EntryPool {
    public final List<Object> entries = new ArrayList<>();
}

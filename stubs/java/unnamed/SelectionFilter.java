/*
 * Stand-in for a selection filter: the ids of items that are left out.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class SelectionFilter {
    public final Set<Object> ignored = new HashSet<>();
}

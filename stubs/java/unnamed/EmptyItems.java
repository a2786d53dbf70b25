/*
 * Stand-in for the UI toolkit's EmptyPath: the empty list of path nodes.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyItems {
    public static final List<Object> list = Collections.emptyList();

    private EmptyItems() {
    }
}

/*
 * Stand-in for the UI toolkit's alignment-lines map of a measure result (EMPTY: no lines).
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class LayoutMap {
    public static final LayoutMap EMPTY = new LayoutMap(Collections.emptyMap());

    public final Map<Object, Integer> lines;

    private LayoutMap(Map<Object, Integer> lines) {
        this.lines = lines;
    }
}

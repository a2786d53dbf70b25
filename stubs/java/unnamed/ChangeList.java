/*
 * Stand-in for the UI toolkit's ChangeList: the queued operations.
 */
package unnamed;

import java.util.ArrayDeque;

public final class ChangeList {
    public final ArrayDeque<Object> operations = new ArrayDeque<>();
}

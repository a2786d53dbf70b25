/*
 * Stand-in for the UI toolkit's context-menu builder: the entries in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MenuBuilder {
    public final List<Object> items = new ArrayList<>();
}

/*
 * Stand-in for the UI toolkit's text context-menu data: the components the menu shows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ContextMenuData {
    public final List<Object> components = new ArrayList<>();
}

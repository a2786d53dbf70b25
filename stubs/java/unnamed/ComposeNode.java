/*
 * Stand-in for the UI toolkit's LayoutNode as a composer emits it: the properties set on it.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ComposeNode {
    public final Map<String, Object> properties = new LinkedHashMap<>();
}

/*
 * Stand-in for the fragment library's FragmentStore: the active fragments by who.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FragmentStore {
    public final Map<String, FragmentNode> active = new LinkedHashMap<>();

    public FragmentNode findFragmentByWho(String who) {
        return active.get(who);
    }
}

/*
 * Stand-in (obfuscated name) for the UI toolkit's MutableInteractionSource: the interactions
 * emitted, in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class h41 {
    public final List<so0> interactions = new ArrayList<>();

    /** emit. */
    public Object a(so0 interaction) {
        interactions.add(interaction);
        return kotlin.Unit.INSTANCE;
    }
}

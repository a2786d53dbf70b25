/*
 * Stand-in for the UI toolkit's MutableInteractionSource: the interactions
 * emitted, in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MutableInteractionSource {
    public final List<Interaction> interactions = new ArrayList<>();

    /** Emits the interaction. */
    public Object emit(Interaction interaction) {
        interactions.add(interaction);
        return kotlin.Unit.INSTANCE;
    }
}

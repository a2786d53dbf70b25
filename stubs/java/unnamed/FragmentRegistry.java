/*
 * Stand-in for the fragment library's FragmentManager: its fragments, the launches still waiting
 * for a result (oldest first), and the actions queued to run.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class FragmentRegistry {
    public final FragmentStore store = new FragmentStore();
    public final ArrayDeque<PendingLaunch> launchedIntentSenders = new ArrayDeque<>();
    public final List<Runnable> pendingActions = new ArrayList<>();

    /** Runs the queued actions in order, including any they queue. */
    public boolean executePendingActions() {
        boolean ran = false;
        while (!pendingActions.isEmpty()) {
            pendingActions.remove(0).run();
            ran = true;
        }
        return ran;
    }
}

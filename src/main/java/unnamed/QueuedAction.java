/*
 * Hands a listener the empty snapshot, the only one a source without window extensions has.
 */
package unnamed;

import java.util.Collections;

public final class QueuedAction implements Runnable {
    public final ResultListener listener;
    public final byte kind;

    public QueuedAction(ResultListener listener, byte kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.listener.accept(new ExtensionSnapshot(Collections.emptyList()));
    }
}

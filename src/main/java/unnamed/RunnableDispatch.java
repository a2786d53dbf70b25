/*
 * One Runnable class for several posted tasks, chosen by the kind byte: kind 5 gives up waiting
 * for the starting window.
 */
package unnamed;

import dev.exact.canvas.StartingWindow;

public final class RunnableDispatch implements Runnable {
    public final byte kind;

    public RunnableDispatch(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                StartingWindow.runGiveUp();
                return;
            default:
                throw new IllegalStateException("RunnableDispatch kind " + kind);
        }
    }
}

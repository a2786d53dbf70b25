/*
 * Holds no state except its mode; it passes each FrameAutomation.Pending it receives to
 * FrameAutomation.keepPending in mode 0, or to notCrossCommitting otherwise, and returns that
 * result.
 */
package dev.exact.canvas;

import unnamed.ResultCallback;

public final class PendingCheck implements ResultCallback {
    // selects the forwarded call
    public final byte mode;

    public PendingCheck(final byte mode) {
        this.mode = mode;
    }

    @Override public final Object invoke(final Object found) { switch (mode) { case 0: return FrameAutomation.keepPending((FrameAutomation.Pending) found);
            default: return FrameAutomation.notCrossCommitting((FrameAutomation.Pending) found); } }
}

/*
 * Applies one of four FrameAutomation tests to each FrameAutomation.Pending it receives, using a
 * subject fixed at construction whose type depends on the mode.
 */
package dev.exact.canvas;

import unnamed.ResultCallback;

public final class PendingPredicate implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;

    public PendingPredicate(final Object subject, final byte mode) {
        this.mode = mode;
        this.subject = subject;
    }

    /**
     * Mode 0 needs a Document subject, mode 1 a String, mode 2 a World, and any other value the
     * FrameAutomation itself; a mismatched subject throws ClassCastException on the first call.
     */
    @Override public final Object invoke(final Object pending) { switch (mode) { case 0: return FrameAutomation.notPostedFrom((FrameAutomation.Document) subject, (FrameAutomation.Pending) pending);
            case 1: return FrameAutomation.isOtherSession((String) subject, (FrameAutomation.Pending) pending);
            case 2: return FrameAutomation.notPostedIn((FrameAutomation.World) subject, (FrameAutomation.Pending) pending);
            default: return FrameAutomation.crossesCommit((FrameAutomation) subject, (FrameAutomation.Pending) pending); } }
}

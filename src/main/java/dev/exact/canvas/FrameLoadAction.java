/*
 * Carries the context of a frame load so that a one-argument callback receiving a String error can
 * finish the load later. The constructor used fixes the mode, which decides whether
 * FrameAutomation.admitCallback or Natives$frames$1.postFrameMessage receives the stored values.
 */
package dev.exact.canvas;

import android.content.Context;

import unnamed.Callback;
import unnamed.ResultCallback;

public final class FrameLoadAction implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object arg;
    public final Object value;
    public final int captureId;

    /**
     * Mode 0 layout: subject holds the FrameAutomation, arg the Pending and value the Callback, in
     * the order admitCallback takes them.
     */
    public FrameLoadAction(final FrameAutomation automation, final int captureId, final FrameAutomation.Pending pending, final Callback callback) {
        this.mode = 0;
        this.subject = automation;
        this.captureId = captureId;
        this.arg = pending;
        this.value = callback;
    }

    /**
     * Mode 1 layout: subject is the Context, arg the Natives and value the Element; both modes use
     * captureId.
     */
    public FrameLoadAction(final Context context, final Natives natives, final Natives.Element element, final int captureId) {
        this.mode = 1;
        this.subject = context;
        this.arg = natives;
        this.value = element;
        this.captureId = captureId;
    }

    @Override public final Object invoke(final Object error) { switch (mode) { case 0: return FrameAutomation.admitCallback((FrameAutomation) subject, captureId, (FrameAutomation.Pending) arg, (Callback) value, (String) error);
            default: return Natives$frames$1.postFrameMessage((Context) subject, (Natives) arg, (Natives.Element) value, captureId, (String) error); } }
}

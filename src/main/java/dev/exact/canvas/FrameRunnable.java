/*
 * Runnable that defers one of two frame-message deliveries; each constructor fixes the mode and
 * fills the general subject, arg and value slots with its own types.
 */
package dev.exact.canvas;

import org.json.JSONObject;

public final class FrameRunnable implements Runnable {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object arg;
    public final Object value;
    public final int id;

    /**
     * Mode 0 calls FrameAutomation.answerIfWaiting with the Pending, JSONObject, FrameAutomation
     * and id.
     */
    public FrameRunnable(final FrameAutomation.Pending pending, final JSONObject object, final FrameAutomation automation, final int id) {
        this.mode = 0;
        this.subject = pending;
        this.arg = object;
        this.value = automation;
        this.id = id;
    }

    /**
     * Mode 1 calls Natives$frames$1.deliverFrameMessage; here value holds the message String
     * instead of an automation.
     */
    public FrameRunnable(final Natives natives, final Natives.Element element, final int id, final String message) {
        this.mode = 1;
        this.subject = natives;
        this.arg = element;
        this.id = id;
        this.value = message;
    }

    @Override public final void run() { switch (mode) { case 0: FrameAutomation.answerIfWaiting((FrameAutomation.Pending) subject, (JSONObject) arg, (FrameAutomation) value, id); return;
            default: Natives$frames$1.deliverFrameMessage((Natives) subject, (Natives.Element) arg, id, (String) value); return; } }
}

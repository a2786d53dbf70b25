/*
 * Keeps one subject and a mode so a no-argument callback can later run one of three calls on it:
 * Extensions.removeResume in mode 0, Extensions.removeWaiting in mode 1, or AppModules.readEntries
 * for any other mode.
 */
package dev.exact.canvas;

import dev.exact.canvas.NativeModules.Companion.AppModules;

import unnamed.Callback;

public final class ResumeStartDispatch implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;

    public ResumeStartDispatch(final Object subject, final byte mode) {
        this.mode = mode;
        this.subject = subject;
    }

    /**
     * The subject must have the type the mode casts it to, or invoke throws ClassCastException.
     */
    @Override public final Object invoke() { switch (mode) { case 0: return Extensions.removeResume((Extensions.Resume) subject);
            case 1: return Extensions.removeWaiting((Extensions.Start) subject);
            default: return AppModules.readEntries((AppModules) subject); } }
}

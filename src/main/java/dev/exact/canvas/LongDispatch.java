/*
 * Binds a Natives.Element so a one-argument callback can pass the Long it receives to
 * Natives.storeWindow in mode 0, or to Natives$replacePresentation$1.applyWindow for any other
 * mode.
 */
package dev.exact.canvas;

import unnamed.ResultCallback;

public final class LongDispatch implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final Natives.Element element;

    public LongDispatch(final Natives.Element element, final byte mode) {
        this.mode = mode;
        this.element = element;
    }

    @Override public final Object invoke(final Object arg) { switch (mode) { case 0: return Natives.storeWindow(element, (Long) arg);
            default: return Natives$replacePresentation$1.applyWindow(element, (Long) arg); } }
}

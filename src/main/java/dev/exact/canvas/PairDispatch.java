/*
 * Adapts a two-argument error callback: the subject and argument fixed at construction are joined
 * with the two Strings passed to invoke. They go to Extensions.PackageView.sendToView in mode 0,
 * or to Natives.postFrameEvent in any other mode.
 */
package dev.exact.canvas;

import unnamed.ErrorCallback;
import unnamed.ErrorRef;

public final class PairDispatch implements ErrorCallback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object arg;

    public PairDispatch(final Object subject, final Object arg, final byte mode) {
        this.mode = mode;
        this.subject = subject;
        this.arg = arg;
    }

    @Override public final Object invoke(final Object placeholder, final Object action) { switch (mode) { case 0: return Extensions.PackageView.sendToView((Extensions.PackageView) subject, (ErrorRef) arg, (String) placeholder, (String) action);
            default: return Natives.postFrameEvent((Natives) subject, (Natives.Element) arg, (String) placeholder, (String) action); } }
}

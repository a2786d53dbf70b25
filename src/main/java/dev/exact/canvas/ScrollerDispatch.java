/*
 * Binds a Scrolling.Scroller so a one-argument callback can pass each Scrolling.Sent it receives,
 * together with that scroller, to isSentByScroller in mode 0 or to isSentToScroller for any other
 * mode.
 */
package dev.exact.canvas;

import unnamed.ResultCallback;

public final class ScrollerDispatch implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final Scrolling.Scroller scroller;

    public ScrollerDispatch(final Scrolling.Scroller scroller, final byte mode) {
        this.mode = mode;
        this.scroller = scroller;
    }

    @Override public final Object invoke(final Object sent) { switch (mode) { case 0: return Scrolling.isSentByScroller(scroller, (Scrolling.Sent) sent);
            default: return Scrolling.isSentToScroller(scroller, (Scrolling.Sent) sent); } }
}

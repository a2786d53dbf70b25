/*
 * Binds a Natives.Element and returns one of its values on each invoke: the WebView in mode 0, the
 * frame source in mode 1, the frame id in mode 2, or Natives.takeWindow for any other mode.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class ElementAccessor implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final Natives.Element element;

    public ElementAccessor(final Natives.Element element, final byte mode) {
        this.mode = mode;
        this.element = element;
    }

    @Override public final Object invoke() { switch (mode) { case 0: return Natives.getElementWebView(element);
            case 1: return Natives.getElementFrameSrc(element);
            case 2: return Natives.getElementFrameId(element);
            default: return Natives.takeWindow(element); } }
}

/*
 * Holds a subject, an argument and a mode byte so a no-argument callback can later run one of four
 * static calls, on BackgroundAudio, Natives, Surfaces or Tracks, and return that call's result.
 */
package dev.exact.canvas;

import unnamed.Callback;

public final class DeferredDispatch implements Callback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object arg;

    public DeferredDispatch(final Object subject, final Object arg, final byte mode) {
        this.mode = mode;
        this.subject = subject;
        this.arg = arg;
    }

    /**
     * Modes 0 to 2 pick fixed targets; every other value, including negative bytes, falls through
     * to Tracks.releaseHold.
     */
    @Override public final Object invoke() { switch (mode) { case 0: return BackgroundAudio.reconcileDetached((BackgroundAudio.Detached) subject, (String) arg);
            case 1: return Natives.refreshMediaFrame((Natives) subject, (Natives.Element) arg);
            case 2: return Surfaces.releaseBack((Surfaces.Shown) subject, (Surfaces) arg);
            default: return Tracks.releaseHold((Tracks) subject, (Tracks.Hold) arg); } }
}

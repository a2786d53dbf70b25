/*
 * Captures an element, its Natives owner, a SurfaceView, a Bitmap and a Callback, so a later
 * one-argument callback can pass them, along with the Integer it receives, to Natives.finishCopy
 * in a single call.
 */
package dev.exact.canvas;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import unnamed.Callback;
import unnamed.ResultCallback;

public final class IndexedNativeCall implements ResultCallback {
    public final Natives.Element element;
    public final Natives natives;
    public final SurfaceView surfaceView;
    public final Bitmap bitmap;
    public final Callback callback;

    public IndexedNativeCall(final Natives.Element element, final Natives natives, final SurfaceView surfaceView, final Bitmap bitmap, final Callback callback) {
        this.element = element;
        this.natives = natives;
        this.surfaceView = surfaceView;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    /**
     * The argument must be an Integer or null; any other type throws ClassCastException before
     * finishCopy runs.
     */
    @Override public final Object invoke(final Object arg) { return Natives.finishCopy(element, natives, surfaceView, bitmap, callback, (Integer) arg); }
}

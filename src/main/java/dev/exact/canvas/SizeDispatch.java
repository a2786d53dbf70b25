/*
 * One-argument callback with two uses. In mode 0 it passes a String to Natives.loadFrameIfLive
 * with a stored Element and Natives; otherwise it passes an android.util.Size to
 * VideoPictureInPicture.updatePictureParams with a stored presentation.
 */
package dev.exact.canvas;

import android.util.Size;

import unnamed.ResultCallback;

public final class SizeDispatch implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object arg;

    public SizeDispatch(final Object subject, final Object arg, final byte mode) {
        this.mode = mode;
        this.subject = subject;
        this.arg = arg;
    }

    /**
     * The parameter named size is a String in mode 0 and a Size otherwise.
     */
    @Override public final Object invoke(final Object size) { switch (mode) { case 0: return Natives.loadFrameIfLive((Natives.Element) subject, (Natives) arg, (String) size);
            default: return VideoPictureInPicture.updatePictureParams((VideoPictureInPicture) subject, (VideoPictureInPicture.Presentation) arg, (Size) size); } }
}

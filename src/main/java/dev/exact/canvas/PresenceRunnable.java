/*
 * Runnable with three deferred actions: recovering a frame, reporting a refused frame, and calling
 * Presence.unseal. That last call takes a Cipher, a sealed value, an error callback and a
 * result callback.
 */
package dev.exact.canvas;

import android.webkit.WebView;

import javax.crypto.Cipher;

import unnamed.ErrorCallback;
import unnamed.ResultCallback;

public final class PresenceRunnable implements Runnable {
    // selects the forwarded call
    public final byte mode;
    public final Object subject;
    public final Object elem;
    public final Object arg;
    public final Object value;

    /**
     * General constructor: arg comes before elem among the parameters, but each goes to its own
     * field, and the chosen mode must match the types placed in each slot or run throws
     * ClassCastException.
     */
    public PresenceRunnable(final Object subject, final Object arg, final Object elem, final Object value, final byte mode) {
        this.mode = mode;
        this.subject = subject;
        this.arg = arg;
        this.elem = elem;
        this.value = value;
    }

    /**
     * Always uses mode 1; the public key goes into arg and the session salt into value, matching
     * the order reportRefusedFrame takes after the element.
     */
    public PresenceRunnable(final Natives natives, final Natives.Element element, final String publicKey, final String sessionSalt) {
        this.mode = 1;
        this.subject = natives;
        this.elem = element;
        this.arg = publicKey;
        this.value = sessionSalt;
    }

    @Override public final void run() { switch (mode) { case 0: Natives.recoverFrame((Natives) subject, (WebView) arg, (Natives.Element) elem, (FrameClient) value); return;
            case 1: Natives.reportRefusedFrame((Natives) subject, (Natives.Element) elem, (String) arg, (String) value); return;
            default: Presence.unseal((Cipher) subject, (Presence.Sealed) arg, (ErrorCallback) elem, (ResultCallback) value); return; } }
}

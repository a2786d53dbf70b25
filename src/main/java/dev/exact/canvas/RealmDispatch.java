/*
 * Holds the state of one realm lookup (a FrameAutomation, capture id, names, WebView, call URL,
 * title and Pending) and waits for the found FrameAutomation.Realm to arrive as its single
 * argument.
 */
package dev.exact.canvas;

import android.webkit.WebView;

import unnamed.ResultCallback;

public final class RealmDispatch implements ResultCallback {
    // selects the forwarded call
    public final byte mode;
    public final FrameAutomation automation;
    public final int captureId;
    public final String name;
    public final String callback;
    public final WebView webView;
    public final String callUrl;
    public final String callName;
    public final String title;
    public final FrameAutomation.Pending pending;

    /**
     * The mode is the last parameter: mode 0 routes to executeRealm and every other value to
     * readRealmCallback. Both calls receive the nine stored values followed by the realm.
     */
    public RealmDispatch(final FrameAutomation automation, final int captureId, final String name, final String callback, final WebView webView,
                  final String callUrl, final String callName, final String title, final FrameAutomation.Pending pending, final byte mode) {
        this.mode = mode;
        this.automation = automation;
        this.captureId = captureId;
        this.name = name;
        this.callback = callback;
        this.webView = webView;
        this.callUrl = callUrl;
        this.callName = callName;
        this.title = title;
        this.pending = pending;
    }

    /**
     * The argument is cast to FrameAutomation.Realm; a null realm passes the cast and is forwarded
     * as null.
     */
    @Override public final Object invoke(final Object found) { switch (mode) { case 0: return FrameAutomation.executeRealm(automation, captureId, name, callback, webView, callUrl, callName, title, pending, (FrameAutomation.Realm) found);
            default: return FrameAutomation.readRealmCallback(automation, captureId, name, callback, webView, callUrl, callName, title, pending, (FrameAutomation.Realm) found); } }
}

/*
 * Stores everything FrameAutomation.executeCallback needs except the script, including whether the
 * realm was found, so a one-argument callback can supply that script later as a String.
 */
package dev.exact.canvas;

import android.webkit.WebView;

import unnamed.ResultCallback;

public final class FrameAutomationCall implements ResultCallback {
    public final FrameAutomation automation;
    public final int captureId;
    public final String name;
    public final boolean found;
    public final FrameAutomation.Realm realm;
    public final String callback;
    public final String callUrl;
    public final WebView webView;
    public final String callName;
    public final String title;
    public final FrameAutomation.Pending pending;

    /**
     * The parameter order differs from the call order: realm and found come last here, while
     * executeCallback takes found and then realm right after name.
     */
    public FrameAutomationCall(final FrameAutomation automation, final int captureId, final String name, final String callback,
                        final WebView webView, final String callUrl, final String callName, final String title,
                        final FrameAutomation.Pending pending, final FrameAutomation.Realm realm, final boolean found) {
        this.automation = automation;
        this.captureId = captureId;
        this.name = name;
        this.found = found;
        this.realm = realm;
        this.callback = callback;
        this.callUrl = callUrl;
        this.webView = webView;
        this.callName = callName;
        this.title = title;
        this.pending = pending;
    }

    /**
     * The script argument is cast to String and passed as the final argument; any value that is
     * not a String throws ClassCastException.
     */
    @Override public final Object invoke(final Object script) { return FrameAutomation.executeCallback(automation, captureId, name, found, realm, callback, callUrl, webView, callName, title, pending, (String) script); }
}

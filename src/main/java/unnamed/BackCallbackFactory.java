/*
 * Singleton factory that wraps four back-gesture callbacks, for started, progressed, invoked and
 * cancelled, into one OnBackInvokedCallback using BackCallbackAdapter.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackFactory {
    public static final BackCallbackFactory instance = new BackCallbackFactory();

    public final OnBackInvokedCallback createCallback(
            ResultCallback onBackStarted,
            ResultCallback onBackProgressed,
            Callback onBackInvoked,
            Callback onBackCancelled) {
        // Returns a new adapter on every call, so two calls never share a callback object.
        return new BackCallbackAdapter(onBackStarted, onBackProgressed, onBackInvoked, onBackCancelled);
    }
}

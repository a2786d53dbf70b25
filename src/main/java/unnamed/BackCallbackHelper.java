/*
 * Adapts a LambdaAction to the platform back-invocation callback, and registers or unregisters
 * such callbacks on an OnBackInvokedDispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackCallbackHelper {
    public static final BackCallbackHelper INSTANCE = new BackCallbackHelper();

    public final OnBackInvokedCallback createCallback(LambdaAction lambdaAction) {
        lambdaAction.getClass();
        return new BackCallbackAdapter(lambdaAction, (byte) 1);
    }

    /**
     * Both objects are checked for null through getClass and then cast, so a wrong type fails with
     * ClassCastException. The int is passed on as the dispatcher priority.
     */
    public final void registerCallback(Object dispatcher, int priority, Object callback) {
        dispatcher.getClass();
        callback.getClass();
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregisterCallback(Object dispatcher, Object callback) {
        dispatcher.getClass();
        callback.getClass();
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}

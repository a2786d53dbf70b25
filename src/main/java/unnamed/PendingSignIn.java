/*
 * One sign-in request that has not been answered: the request id of its cause (for cancel), the
 * reply callback, the activity its sheet runs over once launched, and an action held until the
 * app is resumed.
 */
package unnamed;

import android.app.Activity;

public final class PendingSignIn {
    public final Integer requestId;
    public final ResultCallback callback;
    public Activity activity;
    public Callback pendingAction;

    public PendingSignIn(Integer requestId, ResultCallback callback) {
        this.requestId = requestId;
        this.callback = callback;
    }
}

/*
 * Stand-in for androidx.activity's OnBackPressedDispatcher Api33/Api34 callbacks: a platform back callback that calls the given lambdas.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import androidx.activity.BackEventCompat;

public final class BackCallbackAdapter implements OnBackAnimationCallback {
    public final ResultCallback onBackStarted;
    public final ResultCallback onBackProgressed;
    public final Callback onBackInvoked;
    public final Callback onBackCancelled;

    public BackCallbackAdapter(ResultCallback onBackStarted, ResultCallback onBackProgressed,
                               Callback onBackInvoked, Callback onBackCancelled) {
        this.onBackStarted = onBackStarted;
        this.onBackProgressed = onBackProgressed;
        this.onBackInvoked = onBackInvoked;
        this.onBackCancelled = onBackCancelled;
    }

    /** The back-invoked-only form: the action runs when back is invoked. */
    public BackCallbackAdapter(LambdaAction onBackInvoked, byte kind) {
        // The kind byte is ignored, and unlike androidx.activity's Api33 callback, a plain
        // OnBackInvokedCallback, this form also receives start, progress and cancel, doing
        // nothing.
        this(null, null, onBackInvoked, null);
    }

    @Override
    public void onBackStarted(BackEvent backEvent) {
        if (onBackStarted != null) onBackStarted.invoke(new BackEventCompat(backEvent));
    }

    @Override
    public void onBackProgressed(BackEvent backEvent) {
        if (onBackProgressed != null) onBackProgressed.invoke(new BackEventCompat(backEvent));
    }

    @Override
    public void onBackInvoked() {
        onBackInvoked.invoke();
    }

    @Override
    public void onBackCancelled() {
        if (onBackCancelled != null) onBackCancelled.invoke();
    }
}

/*
 * Launches a queued sign-in request when its sheet's turn comes: startSignIn with everything the
 * request was filed with and whether auto-selection may be tried.
 */
package unnamed;

import android.app.Activity;
import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SignInLauncher implements Function1<Boolean, Unit> {
    public final PendingSignIn pending;
    public final GoogleSignInExtension extension;
    public final FedCmRequest request;
    public final Activity activity;
    public final CancellationSignal signal;

    public SignInLauncher(PendingSignIn pending, GoogleSignInExtension extension, FedCmRequest request,
            Activity activity, CancellationSignal signal) {
        this.pending = pending;
        this.extension = extension;
        this.request = request;
        this.activity = activity;
        this.signal = signal;
    }

    @Override
    public Unit invoke(Boolean mayAutoSelect) {
        GoogleSignInExtension.startSignIn(extension, request, pending, activity, signal, mayAutoSelect);
        return Unit.INSTANCE;
    }
}

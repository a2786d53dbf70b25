/*
 * Cancel actions of the sign-in extension. Kind 14 (run when a cancelled request's sheet
 * finishes) cancels the request's signal, which stops the provider, and answers the request with
 * AbortError and the reason; kind 13 cancels the request filed under the signal.
 */
package unnamed;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BoundCall implements Function0<Unit> {
    public final byte kind;
    public final CancellationSignal signal;
    public final PendingSignIn pending;
    public final GoogleSignInExtension extension;
    public final String reason;

    public BoundCall(CancellationSignal signal, PendingSignIn pending, String reason, byte kind) {
        this.kind = kind;
        this.signal = signal;
        this.pending = pending;
        this.extension = null;
        this.reason = reason;
    }

    public BoundCall(GoogleSignInExtension extension, CancellationSignal signal, String reason, byte kind) {
        this.kind = kind;
        this.signal = signal;
        this.pending = null;
        this.extension = extension;
        this.reason = reason;
    }

    @Override
    public Unit invoke() {
        if (kind == 14) {
            signal.cancel();
            pending.callback.invoke(ResponseErrors.error("AbortError", reason, null));
        } else {
            extension.cancelRequest(signal, reason);
        }
        return Unit.INSTANCE;
    }
}

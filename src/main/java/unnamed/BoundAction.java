/*
 * Sheet actions of the sign-in extension. Kind 7 (run when the request's sheet finishes) hands
 * the reply to the request's callback; kind 6 (the request's abort) cancels the request filed
 * under the signal.
 */
package unnamed;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class BoundAction implements Function0<Unit> {
    public final byte kind;
    public final Object first;
    public final Object second;

    public BoundAction(PendingSignIn pending, JSONObject result, byte kind) {
        this.kind = kind;
        this.first = pending;
        this.second = result;
    }

    public BoundAction(GoogleSignInExtension extension, CancellationSignal signal, byte kind) {
        this.kind = kind;
        this.first = extension;
        this.second = signal;
    }

    @Override
    public Unit invoke() {
        if (kind == 7) {
            ((PendingSignIn) first).callback.invoke(second);
        } else {
            ((GoogleSignInExtension) first).cancelRequest((CancellationSignal) second, "the call was let go");
        }
        return Unit.INSTANCE;
    }
}

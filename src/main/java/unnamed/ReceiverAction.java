/*
 * Run when the credential session ends (destroy): every sign-in request still waiting is answered
 * with AbortError. Requests whose sheet was filed were already aborted by the sheets.
 */
package unnamed;

import android.os.CancellationSignal;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReceiverAction implements Function0<Unit> {
    public final GoogleSignInExtension extension;
    public final byte kind;

    public ReceiverAction(GoogleSignInExtension extension, byte kind) {
        this.extension = extension;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        for (CancellationSignal signal : new ArrayList<>(extension.pendingRequests.keySet())) {
            GoogleSignInExtension.completeRequest(extension, signal,
                    ResponseErrors.error("AbortError", "the session ended", null));
        }
        return Unit.INSTANCE;
    }
}

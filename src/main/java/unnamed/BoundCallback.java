/*
 * Receives the passkey a webauthn field's autofill chose for the conditional get: the request is
 * dropped from the fields if it is still the one they offer, then the response is answered.
 */
package unnamed;

import androidx.credentials.GetCredentialResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BoundCallback implements Function1<GetCredentialResponse, Unit> {
    public final PasskeyExtension extension;
    public final ErrorRef request;
    public final PasskeyResultHandler handler;
    public final byte kind;

    public BoundCallback(PasskeyExtension extension, ErrorRef request, PasskeyResultHandler handler, byte kind) {
        this.extension = extension;
        this.request = request;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public Unit invoke(GetCredentialResponse response) {
        if (extension.pendingRequest == request.value) {
            extension.clearPendingRequest();
        }
        handler.onResult(response);
        return Unit.INSTANCE;
    }
}

/*
 * Credential Manager's answer to a modal passkey get, handed to the call's result handler with the
 * call's signal.
 */
package unnamed;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

/**
 * Both outcomes go to the handler; only the error path also passes the signal.
 */
public final class PasskeyGetCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    public final CancellationSignal signal;
    public final PasskeyResultHandler handler;
    public final ResultCallback callback;
    public final PasskeyExtension extension;

    public PasskeyGetCallback(CancellationSignal signal, PasskeyResultHandler handler, ResultCallback callback,
            PasskeyExtension extension) {
        this.signal = signal;
        this.handler = handler;
        this.callback = callback;
        this.extension = extension;
    }

    @Override
    public void onResult(GetCredentialResponse response) {
        // A success is turned into a reply without looking at the signal.
        handler.onResult(response);
    }

    @Override
    public void onError(GetCredentialException e) {
        // The handler checks this signal to tell a cancelled call from other failures, and it
        // treats a null signal as not cancelled.
        handler.onError(e, signal);
    }
}

/*
 * Answers preventSilentAccess once Credential Manager has cleared the credential state: an empty
 * object on success, IdentityCredentialError named by the exception's class otherwise.
 */
package unnamed;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import org.json.JSONObject;

public final class ClearStateCallback implements CredentialManagerCallback<Void, ClearCredentialException> {
    public final GoogleSignInExtension extension;
    public final CancellationSignal signal;
    public final byte kind;

    public ClearStateCallback(GoogleSignInExtension extension, CancellationSignal signal, byte kind) {
        this.extension = extension;
        this.signal = signal;
        this.kind = kind;
    }

    @Override
    public void onResult(Void result) {
        GoogleSignInExtension.completeRequest(extension, signal, new JSONObject());
    }

    @Override
    public void onError(ClearCredentialException e) {
        GoogleSignInExtension.completeRequest(extension, signal,
                ResponseErrors.error("IdentityCredentialError", e.getClass().getSimpleName(), null));
    }
}

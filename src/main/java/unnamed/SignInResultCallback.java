/*
 * Credential Manager's answer to one sign-in request. A credential becomes the identity reply
 * (toCredentialResult). When a passive request that was limited to authorised accounts finds no
 * credential, it is tried once more over all accounts, at once while the app is resumed or else
 * on the next resume. Every other failure is answered with a DOM error name: AbortError when the
 * person or the app cancelled, NetworkError when no credential answered, IdentityCredentialError
 * otherwise, with the Android exception type under "android".
 */
package unnamed;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInResultCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    public final PendingSignIn pending;
    public final GoogleSignInExtension extension;
    public final CancellationSignal signal;
    public final Activity activity;
    public final boolean autoSelect;
    public final long signOut;
    public final FedCmRequest request;
    public final boolean mayAutoSelect;

    public SignInResultCallback(PendingSignIn pending, GoogleSignInExtension extension, CancellationSignal signal,
            Activity activity, boolean autoSelect, long signOut, FedCmRequest request, boolean mayAutoSelect) {
        this.pending = pending;
        this.extension = extension;
        this.signal = signal;
        this.activity = activity;
        this.autoSelect = autoSelect;
        this.signOut = signOut;
        this.request = request;
        this.mayAutoSelect = mayAutoSelect;
    }

    @Override
    public void onResult(GetCredentialResponse response) {
        JSONObject result;
        try {
            result = GoogleSignInExtension.toCredentialResult(extension, response, autoSelect, signOut);
        } catch (Exception e) {
            result = ResponseErrors.error("IdentityCredentialError", "the Google ID token could not be read", null);
        }
        GoogleSignInExtension.finishRequest(extension, signal, result);
    }

    @Override
    public void onError(GetCredentialException e) {
        if (e instanceof NoCredentialException && mayAutoSelect && !request.active) {
            if (extension.getContext().getResumed()) {
                GoogleSignInExtension.startSignIn(extension, request, pending, activity, signal, false);
            } else {
                pending.pendingAction = () -> {
                    GoogleSignInExtension.startSignIn(extension, request, pending, activity, signal, false);
                    return Unit.INSTANCE;
                };
            }
            return;
        }
        String name;
        if (e instanceof GetCredentialCancellationException || signal.isCanceled()) {
            name = "AbortError";
        } else if (e instanceof NoCredentialException) {
            name = "NetworkError";
        } else {
            name = "IdentityCredentialError";
        }
        CharSequence message = e.getErrorMessage();
        JSONObject android;
        try {
            android = new JSONObject().put("type", e.getType());
        } catch (JSONException failure) {
            android = null;
        }
        GoogleSignInExtension.finishRequest(extension, signal,
                ResponseErrors.error(name, message != null ? message.toString() : e.getType(), android));
    }
}

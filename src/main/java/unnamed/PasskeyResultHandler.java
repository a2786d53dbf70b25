/*
 * Turns the outcome of a passkey get into the call's reply: a passkey becomes its WebAuthn
 * authentication response JSON; a failure becomes the extension's error object, named from the
 * DOM error when the provider gave one, NotSupportedError when no provider is configured, and
 * NotAllowedError otherwise (also when no passkey answered, whose message tells whether the call
 * allowed any credential in particular).
 */
package unnamed;

import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasskeyResultHandler {
    public final PasskeyExtension extension;
    public final ResultCallback callback;
    public final boolean nothingEligible;

    public PasskeyResultHandler(PasskeyExtension extension, ResultCallback callback, boolean nothingEligible) {
        this.extension = extension;
        this.callback = callback;
        this.nothingEligible = nothingEligible;
    }

    public void onResult(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        JSONObject reply;
        if (credential instanceof PublicKeyCredential) {
            try {
                reply = new JSONObject(((PublicKeyCredential) credential).getAuthenticationResponseJson());
            } catch (JSONException e) {
                reply = extension.buildError(e, credential.getType(), "the passkey response was not JSON", null, false, false);
            }
        } else {
            reply = extension.buildError(new IllegalStateException(), credential.getType(),
                    "Credential Manager returned a different credential type", null, false, false);
        }
        callback.invoke(reply);
    }

    public void onError(GetCredentialException e, CancellationSignal signal) {
        String detail = e instanceof GetPublicKeyCredentialDomException
                ? ((GetPublicKeyCredentialDomException) e).getDomError().getType() : null;
        CharSequence message = e.getErrorMessage();
        if (e instanceof NoCredentialException) {
            message = nothingEligible ? "no passkey for this site is here" : "none of the allowed passkeys is here";
        }
        callback.invoke(extension.buildError(e, e.getType(), message, detail, signal != null && signal.isCanceled(),
                e instanceof GetCredentialProviderConfigurationException));
    }
}

/*
 * Credential Manager's answer to a passkey create: the WebAuthn registration response JSON, with
 * the new credential's id remembered under its relying party so that a reply the engine drops can
 * be signalled as an unknown credential (PasskeyExtension.dispose); or the extension's error
 * object, named from the DOM error when the provider gave one.
 */
package unnamed;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one passkey create made through Credential Manager; onResult and onError each end in
 * exactly one callback.invoke with a JSONObject, either the registration response or an error
 * object from the extension.
 */
public final class CredentialCallback implements CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
    public final ResultCallback callback;
    public final PasskeyExtension extension;
    public final Activity activity;
    public final CancellationSignal signal;
    /**
     * The creation options the request was made with; only the "id" of its "rp" object is read
     * here, to key the new credential.
     */
    public final JSONObject publicKey;

    public CredentialCallback(ResultCallback callback, PasskeyExtension extension, Activity activity,
            CancellationSignal signal, JSONObject publicKey) {
        this.callback = callback;
        this.extension = extension;
        this.activity = activity;
        this.signal = signal;
        this.publicKey = publicKey;
    }

    @Override
    public void onResult(CreateCredentialResponse response) {
        JSONObject reply;
        // Only a public-key response carries registration JSON; any other response type becomes an
        // error reply built around a fresh IllegalStateException.
        if (response instanceof CreatePublicKeyCredentialResponse) {
            try {
                reply = new JSONObject(((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson());
                String id = reply.optString("id");
                // A missing "rp" object gives an empty rpId, and optString gives "" for a missing
                // "id", so either absence skips the put below.
                JSONObject rp = publicKey.optJSONObject("rp");
                String rpId = rp != null ? rp.optString("id") : "";
                // The pair is recorded only when both ids are non-empty; for example, a response
                // id "abc" under rp id "example.org" stores abc -> example.org.
                if (!id.isEmpty() && !rpId.isEmpty()) {
                    extension.getRpIds().put(id, rpId);
                }
            } catch (JSONException e) {
                // If the registration JSON doesn't parse, the exception is thrown before the put,
                // so no id is recorded and the reply becomes an error tagged with the response's
                // type.
                reply = extension.buildError(e, response.getType(), "the passkey response was not JSON", null, false, false);
            }
        } else {
            reply = extension.buildError(new IllegalStateException(), response.getType(),
                    "Credential Manager created a different credential type", null, false, false);
        }
        callback.invoke(reply);
    }

    @Override
    public void onError(CreateCredentialException e) {
        // Only a DOM exception supplies a detail, its DOM error's type; every other exception
        // passes null.
        String detail = e instanceof CreatePublicKeyCredentialDomException
                ? ((CreatePublicKeyCredentialDomException) e).getDomError().getType() : null;
        // Also passes whether the request's signal was already canceled when the error arrived,
        // and whether the failure is a provider-configuration exception.
        callback.invoke(extension.buildError(e, e.getType(), e.getErrorMessage(), detail, signal.isCanceled(),
                e instanceof CreateCredentialProviderConfigurationException));
    }
}

/*
 * The sign-in extension's synchronous reads: getIdentityCapabilities answers {value} with whether
 * Google Play services can serve Sign in with Google, as the extension's asynchronous call does.
 * Any other read gets null, which the caller answers as NotSupportedError.
 */
package unnamed;

import android.content.Context;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

public final class SignInReader {
    public JSONObject read(Context application, JSONObject args) {
        if (!"getIdentityCapabilities".equals(args.optString("sync"))) {
            return null;
        }
        return ResponseErrors.value(GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(application, CredentialProviderPlayServicesImpl.MIN_GMS_APK_VERSION) == 0);
    }
}

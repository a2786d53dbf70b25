/*
 * Stand-in for androidx.credentials' CreateCredentialResponse.createFrom: a public-key result
 * becomes a created passkey, any other type stays a plain outcome.
 */
package unnamed;

import android.os.Bundle;

public final class OutcomeFactory {
    public static final String PUBLIC_KEY_TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";

    private OutcomeFactory() {
    }

    public static Outcome create(String type, Bundle data) {
        return PUBLIC_KEY_TYPE.equals(type) ? new CreatedOutcome(data) : new Outcome(type, data);
    }
}

/*
 * Stand-in for androidx.credentials' CreatePublicKeyCredentialResponse: a created passkey.
 */
package unnamed;

import android.os.Bundle;

public final class CreatedOutcome extends Outcome {
    public CreatedOutcome(Bundle data) {
        super(OutcomeFactory.PUBLIC_KEY_TYPE, data);
    }
}

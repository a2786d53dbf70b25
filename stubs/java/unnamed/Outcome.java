/*
 * Stand-in for androidx.credentials' CreateCredentialResponse: its type and data.
 */
package unnamed;

import android.os.Bundle;

public class Outcome {
    public final String type;
    public final Bundle data;

    public Outcome(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}

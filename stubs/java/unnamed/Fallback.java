/*
 * Stand-in for a credential result given directly: its type and data.
 */
package unnamed;

import android.os.Bundle;

public final class Fallback {
    public final String type;
    public final Bundle data;

    public Fallback(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}

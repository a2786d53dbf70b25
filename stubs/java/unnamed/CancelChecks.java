/*
 * Stand-in for the Play-services credential provider's cancellation check.
 */
package unnamed;

import android.os.CancellationSignal;
import android.util.Log;

public final class CancelChecks {
    private CancelChecks() {
    }

    public static boolean isCancelled(CancellationSignal signal) {
        if (signal != null && signal.isCanceled()) {
            Log.i("PlayServicesImpl", "the flow has been canceled");
            return true;
        }
        return false;
    }
}

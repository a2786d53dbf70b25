/*
 * The default scheduler: work runs on the main thread's next turn.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ClockHolder {
    public static final Scheduler DEFAULT = work -> new Handler(Looper.getMainLooper()).post(work);

    private ClockHolder() {
    }
}

/*
 * Stand-in for kotlinx.coroutines' asHandler(async = true): an async Handler on a looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandlers {
    private LooperHandlers() {}

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}

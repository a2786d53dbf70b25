/*
 * Stand-in for emoji2's ConcurrencyHelpers main-handler factory: an async Handler on a looper
 * (androidx.core's HandlerCompat.createAsync).
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public final class HandlerFactory {
    private HandlerFactory() {
    }

    public static Handler create(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}

/*
 * Stand-in for the UI dispatcher's per-thread instance: the dispatcher of the calling thread's
 * Looper and Choreographer.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

public final class DispatcherThreadLocal extends ThreadLocal<ChoreographerDispatcher> {
    public final byte kind;

    public DispatcherThreadLocal(byte kind) {
        this.kind = kind;
    }

    @Override
    protected ChoreographerDispatcher initialValue() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("no Looper on this thread");
        }
        return new ChoreographerDispatcher(Choreographer.getInstance(), new Handler(looper));
    }
}

/*
 * Stand-in for the UI dispatcher's lazy factory (kind 11): the dispatcher of the main thread, on
 * the main Looper's Choreographer and a handler of the main Looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

public final class DispatcherFactory implements Callback {
    public final byte kind;

    public DispatcherFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() != main) {
            throw new IllegalStateException("The main dispatcher is created on the main thread");
        }
        return new ChoreographerDispatcher(Choreographer.getInstance(), new Handler(main));
    }
}

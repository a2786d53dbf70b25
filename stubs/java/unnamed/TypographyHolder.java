/*
 * Stand-in for kotlinx.coroutines' HandlerContext: the Main dispatcher posting to a Handler.
 */
package unnamed;

import android.os.Handler;

public final class TypographyHolder {
    public final Handler handler;

    public TypographyHolder(Handler handler) {
        this.handler = handler;
    }

    public void dispatch(Runnable block) {
        // A rejected post throws here, unlike kotlinx.coroutines, which cancels the coroutine and
        // runs the block on Dispatchers.IO.
        if (!handler.post(block)) throw new IllegalStateException("The task was rejected, the handler underlying the dispatcher was closed");
    }

    public boolean isDispatchNeeded() {
        return handler.getLooper().getThread() != Thread.currentThread();
    }

    @Override
    public String toString() {
        return "Dispatchers.Main";
    }
}

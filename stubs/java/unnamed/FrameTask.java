/*
 * Stand-in for the UI dispatcher's dispatch callback: posted both to the handler and to the
 * Choreographer, whichever runs first drains the dispatcher's queue; a frame also clears the
 * pending frame-callback flag so that the next dispatch posts again.
 */
package unnamed;

import android.view.Choreographer;

public final class FrameTask implements Runnable, Choreographer.FrameCallback {
    public final ChoreographerDispatcher dispatcher;

    public FrameTask(ChoreographerDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainQueue();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        dispatcher.handler.removeCallbacks(this);
        synchronized (dispatcher.lock) {
            dispatcher.frameCallbackPending = false;
        }
        dispatcher.drainQueue();
    }
}

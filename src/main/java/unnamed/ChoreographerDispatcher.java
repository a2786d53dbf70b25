/*
 * Queues runnables so they can run later, on the handler or on a choreographer frame. dispatch
 * adds a task under the lock, and when no drain is scheduled it posts frameCallback both to the
 * handler and to the choreographer. drainQueue runs the queued tasks and clears frameScheduled
 * once the queue is empty, which lets the next dispatch post again.
 */
package unnamed;

import android.os.Handler;
import android.view.Choreographer;

import java.util.ArrayList;

public final class ChoreographerDispatcher extends TaskDispatcher {
    public final Choreographer choreographer;
    public boolean frameCallbackPending;
    public ArrayList pendingFrameTasks;
    public ArrayList pendingTasks;
    public final CommandQueue taskQueue;
    public static final LazyHolder SCHEDULER = new LazyHolder(new DispatcherFactory((byte) 11));
    public static final DispatcherThreadLocal FRAME_SCHEDULER = new DispatcherThreadLocal((byte) 0);
    public final Handler handler;
    public final Object lock = new Object();
    public boolean frameScheduled;
    public final FrameTask frameCallback = new FrameTask(this);
    public final ChoreographerClock frameCallbackDelegate;

    public ChoreographerDispatcher(Choreographer choreographer, Handler handler) {
        CommandQueue commandQueue = new CommandQueue();
        this.taskQueue = commandQueue;
        this.pendingTasks = new ArrayList();
        this.pendingFrameTasks = new ArrayList();
        this.choreographer = choreographer;
        this.handler = handler;
        this.frameCallbackDelegate = new ChoreographerClock(choreographer, this);
    }

    @Override // unnamed.TaskDispatcher
    public final void dispatch(TaskContext taskContext, Runnable runnable) {
        synchronized (this.lock) {
            this.taskQueue.addLast(runnable);
            if (!this.frameScheduled) {
                this.frameScheduled = true;
                this.handler.post(this.frameCallback);
                // The choreographer post has its own guard, and neither dispatch nor drainQueue
                // clears that guard.
                if (!this.frameCallbackPending) {
                    this.frameCallbackPending = true;
                    this.choreographer.postFrameCallback(this.frameCallback);
                }
            }
        }
    }

    // Runs queued tasks until the queue is found empty under the lock.
    public final void drainQueue() {
        int remaining;
        do {
            Runnable runnable;
            synchronized (this.lock) {
                CommandQueue queue = this.taskQueue;
                runnable = (Runnable) (queue.isEmpty() ? null : queue.removeFirst());
            }
            // Each task runs outside the lock, so it can call dispatch without deadlocking, and
            // this same loop picks up the task it adds.
            while (runnable != null) {
                runnable.run();
                synchronized (this.lock) {
                    CommandQueue queue = this.taskQueue;
                    runnable = (Runnable) (queue.isEmpty() ? null : queue.removeFirst());
                }
            }
            // The empty check and the frameScheduled reset share one locked block. A task queued
            // after the inner loop therefore causes another pass instead of being stranded with
            // nothing posted.
            synchronized (this.lock) {
                if (this.taskQueue.isEmpty()) {
                    remaining = 0;
                    this.frameScheduled = false;
                } else {
                    remaining = 1;
                }
            }
        } while (remaining != 0);
    }
}

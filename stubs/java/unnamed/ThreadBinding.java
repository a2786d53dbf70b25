/*
 * Stand-in for kotlinx.coroutines' BlockingEventLoop: an event loop bound to the thread given.
 */
package unnamed;

public final class ThreadBinding extends LocalState {
    public final Thread thread;

    public ThreadBinding(Thread thread) {
        this.thread = thread;
    }

    @Override
    public Thread getThread() {
        return thread;
    }
}

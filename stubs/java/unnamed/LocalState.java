/*
 * Stand-in for kotlinx.coroutines' EventLoop as ThreadLocalEventLoop keeps it: the loop bound to one thread.
 */
package unnamed;

public abstract class LocalState {
    /** The thread this loop runs on. */
    public abstract Thread getThread();
}

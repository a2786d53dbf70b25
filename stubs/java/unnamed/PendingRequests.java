/*
 * Stand-in for androidx.core's FontRequestWorker pending-reply table and its lock.
 */
package unnamed;

public final class PendingRequests {
    public static final Object lock = new Object();
    public static final KeyedMap callbacks = new KeyedMap();

    private PendingRequests() {}
}

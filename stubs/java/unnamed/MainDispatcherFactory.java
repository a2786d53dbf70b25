/*
 * Stand-in for kotlinx.coroutines' AndroidDispatcherFactory: the loader of the Main dispatcher.
 */
package unnamed;

public final class MainDispatcherFactory {
    /** The factory's load priority (the Android factory's is high). */
    public int getLoadPriority() {
        return Integer.MAX_VALUE / 2;
    }
}

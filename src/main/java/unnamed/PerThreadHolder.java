/*
 * Gives each thread its own LocalState, created on first use as a ThreadBinding of the calling
 * thread and cached in a ThreadLocal.
 */
package unnamed;

public abstract class PerThreadHolder {
    public static final ThreadLocal threadLocal = new ThreadLocal<>();

    public static LocalState current() {
        ThreadLocal local = PerThreadHolder.threadLocal;
        LocalState value = (LocalState) local.get();
        // Later calls on the same thread return the cached binding.
        if (value == null) {
            value = new ThreadBinding(Thread.currentThread());
            local.set(value);
        }
        return value;
    }
}

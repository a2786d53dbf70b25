/*
 * A synchronized lazy value (Kotlin's SynchronizedLazyImpl): the initializer runs once, on first read.
 */
package unnamed;

import kotlin.Lazy;

public final class LazyHolder<T> implements Lazy<T> {
    /**
     * A private sentinel tells "not computed yet" apart from an initializer that returned null.
     */
    private static final Object UNSET = new Object();
    private Callback<? extends T> initializer;
    /**
     * Volatile so the fast path outside the lock sees a value that another thread fully published.
     */
    private volatile Object value = UNSET;

    public LazyHolder(Callback<? extends T> initializer) {
        this.initializer = initializer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        Object v = value;
        if (v == UNSET) {
            synchronized (this) {
                // Read again under the lock, because another thread may have stored the value
                // while this one waited.
                v = value;
                if (v == UNSET) {
                    // If the initializer throws, value stays UNSET and the initializer is kept, so
                    // the next read tries again.
                    v = initializer.invoke();
                    value = v;
                    // Dropped once the value is set, since reads after this never reach the
                    // initializer.
                    initializer = null;
                }
            }
        }
        return (T) v;
    }

    @Override
    public boolean isInitialized() {
        return value != UNSET;
    }
}

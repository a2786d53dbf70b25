/*
 * Runs the initializer on the first getValue call only, keeps the result, and drops the
 * initializer. toString reports the uninitialized state without forcing initialization.
 */
package unnamed;

import java.io.Serializable;

import kotlin.Lazy;

public final class LazyValue implements Lazy, Serializable {
    public Object value;
    public Callback initializer;

    @Override
    public final Object getValue() {
        Object current = this.value;
        if(current == EmptyState.UNINITIALIZED) {
            current = this.initializer.invoke();
            this.value = current;
            this.initializer = null;
        }

        return current;
    }

    @Override
    public final boolean isInitialized() {
        return this.value != EmptyState.UNINITIALIZED;
    }

    @Override
    public final String toString() {
        return this.value == EmptyState.UNINITIALIZED ? "Lazy value not initialized yet." : String.valueOf(this.getValue());
    }
}

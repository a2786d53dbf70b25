/*
 * Stand-in for the UI toolkit's Transition.DeferredAnimation of a size: create gives the entry the
 * size is read from, started at the initial value the first time and moved to the target value.
 * No frame clock runs here, so the entry's value is the target at once. Values are PositionValues.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public class LazyCache {
    public CacheEntry entry;

    /**
     * initial and target are the lambdas giving the start and target values; label and spec
     * (the animation spec) are not read by a cache without a clock.
     */
    @SuppressWarnings("unchecked")
    public CacheEntry create(Object initial, Object label, Object spec, Object target) {
        CacheEntry current = entry;
        if (current == null) {
            current = new CacheEntry(((Function0<Object>) initial).invoke());
            entry = current;
        }
        current.value = ((Function0<Object>) target).invoke();
        return current;
    }
}

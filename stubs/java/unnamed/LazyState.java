/*
 * Stand-in for the UI toolkit's lazy item content factory: the item provider and the saveable
 * state holder the items are composed under.
 */
package unnamed;

public final class LazyState {
    public final Callback provider;
    public final Object owner;

    public LazyState(Callback provider, Object owner) {
        this.provider = provider;
        this.owner = owner;
    }
}

/*
 * Implements Delegate by holding a fixed owner, and adds no methods.
 */
package unnamed;

public final class DelegateHolder implements Delegate {
    public final Owner owner;

    public DelegateHolder(Owner owner) {
        this.owner = owner;
    }
}

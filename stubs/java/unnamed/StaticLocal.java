/*
 * Stand-in for the UI toolkit's static composition local: a local whose default comes from a
 * factory.
 */
package unnamed;

public final class StaticLocal {
    public final Callback defaultFactory;

    public StaticLocal(Callback defaultFactory) {
        this.defaultFactory = defaultFactory;
    }
}

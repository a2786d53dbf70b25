/*
 * Stand-in for the collection library's shared empty float list.
 */
package unnamed;

public final class EmptyPool {
    public static final FloatPool EMPTY = new FloatPool(0);

    private EmptyPool() {
    }
}

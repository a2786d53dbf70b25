/*
 * Stand-in for Kotlin's read-only iterator marker: remove is not supported.
 */
package unnamed;

public abstract class BaseIterator {
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

/*
 * Stand-in for the iterator end check: always throws NoSuchElementException.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Preconditions {
    private Preconditions() {}

    public static void noSuchElement() {
        throw new NoSuchElementException();
    }
}

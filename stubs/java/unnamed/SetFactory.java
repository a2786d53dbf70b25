/*
 * Stand-in for a platform set factory: a new, empty, mutable set.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class SetFactory {
    private SetFactory() {}

    public static <T> Set<T> create() {
        return new HashSet<>();
    }
}

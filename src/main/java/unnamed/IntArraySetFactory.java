/*
 * Supplies a Set of int arrays by delegating to SetFactory.create.
 */
package unnamed;

import java.util.Set;

public abstract class IntArraySetFactory {
    public static Set<int[]> newIntArraySet() {
        return SetFactory.create();
    }
}

/*
 * Stand-in for Kotlin's lazy(NONE) as the vector path uses it.
 */
package unnamed;

import kotlin.Lazy;

public final class PathDataParser {
    private PathDataParser() {
    }

    public static Lazy lazyOf(Callback initializer) {
        return new LazyHolder(initializer);
    }
}

/*
 * Stand-in for the UI toolkit's Path(): a new empty path.
 */
package unnamed;

public final class PathFactory {
    private PathFactory() {
    }

    public static PathHandle create() {
        return new PathHandle(new android.graphics.Path());
    }
}

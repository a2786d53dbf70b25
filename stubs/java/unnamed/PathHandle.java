/*
 * Stand-in for the UI toolkit's AndroidPath: wraps an android Path.
 */
package unnamed;

import android.graphics.Path;

public final class PathHandle {
    public final Path path;

    public PathHandle(Path path) {
        this.path = path;
    }

    public void reset() {
        path.reset();
    }

    /** addPath(source): appends source's contours to target. */
    public static void append(PathHandle target, PathHandle source) {
        target.path.addPath(source.path);
    }
}

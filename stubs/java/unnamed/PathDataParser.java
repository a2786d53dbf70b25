/*
 * Stand-in for Kotlin's lazy(NONE) as the vector path uses it, and for androidx.core's
 * PathParser.nodesToPath: path-data commands added to an android Path.
 */
package unnamed;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

import kotlin.Lazy;

public final class PathDataParser {
    private PathDataParser() {
    }

    public static Lazy lazyOf(Callback initializer) {
        return new LazyHolder(initializer);
    }

    /**
     * Adds the segments to path in order, each from the point the one before it ended on. The
     * commands are handed to androidx.core's PathParser (whose node type can't be built outside
     * its package) as path data: Float.toString gives back each number exactly.
     */
    public static void appendTo(PathSegment[] segments, Path path) {
        StringBuilder data = new StringBuilder();
        for (PathSegment segment : segments) {
            data.append(segment.type);
            for (int i = 0; i < segment.params.length; i++) {
                if (i > 0) {
                    data.append(',');
                }
                data.append(Float.toString(segment.params[i]));
            }
        }
        PathParser.nodesToPath(PathParser.createNodesFromPathData(data.toString()), path);
    }
}

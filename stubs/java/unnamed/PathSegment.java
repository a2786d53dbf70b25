/*
 * Stand-in for androidx.core's PathParser.PathDataNode: one path-data command, its letter (case
 * as written: lower case is relative) and its numbers.
 */
package unnamed;

public final class PathSegment {
    public final char type;
    public final float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }
}

/*
 * Stand-in for the UI toolkit's PathNode: one command of vector path data, applied to a path.
 */
package unnamed;

import android.graphics.Path;

public interface PathOp {
    void applyTo(Path path);
}

/*
 * Directory helper: makes a directory and its parents.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class DirUtils {
    private DirUtils() {
    }

    /** Makes dir (with its parents) unless it is already a directory; throws when it can't. */
    public static void ensureDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("could not make the directory " + dir);
        }
    }
}

/*
 * Stand-in for the UI toolkit's ClipEntry: clipData is the platform ClipData it carries.
 */
package unnamed;

import android.content.ClipData;

public final class ClipValue {
    public final ClipData clipData;

    public ClipValue(ClipData clipData) {
        this.clipData = clipData;
    }
}

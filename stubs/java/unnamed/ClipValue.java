/*
 * Stand-in for the UI toolkit's ClipEntry: a is the platform ClipData it carries.
 */
package unnamed;

import android.content.ClipData;

public final class ClipValue {
    public final ClipData a;

    public ClipValue(ClipData clipData) {
        this.a = clipData;
    }
}

/*
 * Turns off bounds-based width measurement on a StaticLayout builder.
 */
package unnamed;

import android.text.StaticLayout;

public abstract class TextLayoutCompat {
    public static void disableBoundsForWidth(StaticLayout.Builder builder) {
        builder.setUseBoundsForWidth(false);
    }
}

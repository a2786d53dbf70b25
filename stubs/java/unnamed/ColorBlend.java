/*
 * Stand-in for androidx.core's ColorUtils.compositeColors as the tint lists call it.
 */
package unnamed;

import androidx.core.graphics.ColorUtils;

public final class ColorBlend {
    private ColorBlend() {
    }

    /** foreground drawn over background (source-over), as one opaque-or-not colour. */
    public static int composite(int foreground, int background) {
        return ColorUtils.compositeColors(foreground, background);
    }
}

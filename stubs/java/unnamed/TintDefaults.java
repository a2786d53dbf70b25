/*
 * Stand-in for appcompat's tint defaults (ResourceManagerInternal.DEFAULT_MODE): the blend mode a
 * tint takes when none is given.
 */
package unnamed;

import android.graphics.PorterDuff;

public final class TintDefaults {
    public static final PorterDuff.Mode defaultMode = PorterDuff.Mode.SRC_IN;

    private TintDefaults() {
    }
}

/*
 * Stand-in for a platform feature check: whether precomputed text (API 28) is available.
 */
package unnamed;

import android.os.Build;

public final class PlatformChecks {
    private PlatformChecks() {}

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}

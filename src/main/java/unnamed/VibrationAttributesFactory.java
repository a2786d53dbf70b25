/*
 * Vibration attributes for touch feedback (API 33).
 */
package unnamed;

import android.os.VibrationAttributes;

import androidx.annotation.RequiresApi;

@RequiresApi(33)
public final class VibrationAttributesFactory {
    private VibrationAttributesFactory() {}

    // USAGE_TOUCH, so the system's touch-feedback setting applies.
    public static VibrationAttributes attributes() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH);
    }
}

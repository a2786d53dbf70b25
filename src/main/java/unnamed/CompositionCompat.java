/*
 * Adds a primitive whose delay counts from the start of the previous one (API 36).
 */
package unnamed;

import android.os.VibrationEffect;

import androidx.annotation.RequiresApi;

@RequiresApi(36)
public final class CompositionCompat {
    private CompositionCompat() {}

    public static VibrationEffect.Composition addPrimitive(VibrationEffect.Composition composition, int id, float scale, int delay) {
        return composition.addPrimitive(id, scale, delay, VibrationEffect.Composition.DELAY_TYPE_RELATIVE_START_OFFSET);
    }
}

/*
 * Stand-in for the UI toolkit's mouse-wheel low-delta test: a delta under half a pixel (or NaN) is
 * too small to scroll by.
 */
package unnamed;

public final class FloatUtils {
    private FloatUtils() {
    }

    public static boolean isInvalid(float delta) {
        return !(Math.abs(delta) >= 0.5f);
    }
}

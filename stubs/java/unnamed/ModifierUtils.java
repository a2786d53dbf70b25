/*
 * Stand-in for the UI toolkit's Modifier.sizeIn: bit 4 of defaults leaves maxWidth unbounded, bit
 * 8 maxHeight.
 */
package unnamed;

public final class ModifierUtils {
    private ModifierUtils() {
    }

    public static UiModifier withSize(UiModifier modifier, float minWidth, float minHeight, float maxWidth, float maxHeight, int defaults) {
        float width = (defaults & 4) != 0 ? Float.NaN : maxWidth;
        float height = (defaults & 8) != 0 ? Float.NaN : maxHeight;
        return new SizedModifier(modifier, minWidth, minHeight, width, height);
    }
}

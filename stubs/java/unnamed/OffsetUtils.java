/*
 * Stand-in for the Material surface helpers: the surface colour at an elevation, and the surface
 * modifier (shape, background, border, shadow).
 */
package unnamed;

public final class OffsetUtils {
    private OffsetUtils() {
    }

    /**
     * The colour of a surface at a tonal elevation. Without a colour scheme here there is no
     * tonal colour to mix in, so the colour stays as given.
     */
    public static long adjust(long color, float elevation, ComposerScope composer) {
        return color;
    }

    /** Modifier.surface: the chain followed by the surface's look. */
    public static ComposeState decorate(ComposeState modifier, TextStyleSpec shape, long color, Object border, float shadowElevationPx) {
        return new ModifierChain(modifier, new Object[] {shape, color, border, shadowElevationPx});
    }
}

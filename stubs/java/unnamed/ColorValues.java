/*
 * Stand-in for the UI toolkit's Color companion: packed colours (ARGB in the high 32 bits for
 * sRGB, colour-space id in the low 6 bits) and the Unspecified marker.
 */
package unnamed;

public final class ColorValues {
    /** Color.Unspecified: zero components in the "unspecified" colour space (id 16). */
    public static final long UNSPECIFIED = 16L;
    public static final int classMarker = ColorValues.class.hashCode();

    private ColorValues() {
    }

    /** The colour as "Color(r, g, b, a, space)". */
    public static String describe(long color) {
        if (color == UNSPECIFIED) {
            return "Color.Unspecified";
        }
        if ((color & 0x3FL) == 0L) {
            int argb = (int) (color >>> 32);
            return "Color(" + ((argb >> 16) & 0xFF) / 255f + ", " + ((argb >> 8) & 0xFF) / 255f + ", "
                    + (argb & 0xFF) / 255f + ", " + ((argb >>> 24) & 0xFF) / 255f + ", sRGB)";
        }
        return "Color(0x" + Long.toHexString(color) + ")";
    }
}

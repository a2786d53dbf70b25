/*
 * Screen density of a size callback: rounds a length in density-independent units to whole
 * pixels (Compose's Density.roundToPx).
 */
package unnamed;

public interface DensityHolder {
    int roundToPx(float value);

    /** A length in density-independent units in pixels (Density.toPx). */
    float toPx(float value);
}

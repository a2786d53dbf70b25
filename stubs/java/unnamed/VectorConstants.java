/*
 * Stand-in for the UI toolkit's vector defaults: the default path fill type (0, non-zero).
 */
package unnamed;

public final class VectorConstants {
    public static final int defaultFillType = 0;

    private VectorConstants() {
    }
}

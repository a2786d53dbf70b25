/*
 * Stand-in for the animation library's spring() builder, in its defaults-mask form: bit 1 takes
 * the default damping ratio (1, no bounce), bit 2 the default stiffness (1500, medium), bit 4 no
 * visibility threshold.
 */
package unnamed;

public final class SpringFactory {
    private SpringFactory() {
    }

    public static SpringSpec spring(float dampingRatio, float stiffness, Object threshold, int mask) {
        if ((mask & 1) != 0) {
            dampingRatio = 1.0F;
        }
        if ((mask & 2) != 0) {
            stiffness = 1500.0F;
        }
        if ((mask & 4) != 0) {
            threshold = null;
        }
        return new SpringSpec(dampingRatio, stiffness, threshold);
    }
}

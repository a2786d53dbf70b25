/*
 * Stand-in for the animation library's SpringSpec: the spring spec the dial
 * hand's tap animation requires.
 */
package unnamed;

public class SpringAnimationSpec extends AnimationSpecBase {
    public static final float DAMPING_RATIO_NO_BOUNCY = 1.0f;
    public static final float STIFFNESS_MEDIUM = 1500.0f;
    public static final float DEFAULT_VISIBILITY_THRESHOLD = 0.01f;

    public final float dampingRatio;
    public final float stiffness;
    public final float visibilityThreshold;

    public SpringAnimationSpec(float dampingRatio, float stiffness, float visibilityThreshold) {
        this.dampingRatio = dampingRatio;
        this.stiffness = stiffness;
        this.visibilityThreshold = visibilityThreshold;
    }
}

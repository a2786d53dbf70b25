/*
 * Stand-in for the animation library's SpringSpec: a spring by its damping ratio and stiffness,
 * with the distance under which the animated value counts as arrived (null: the type's default).
 */
package unnamed;

public final class SpringSpec implements FloatSpec {
    public final float dampingRatio;
    public final float stiffness;
    public final Object visibilityThreshold;

    public SpringSpec(float dampingRatio, float stiffness, Object visibilityThreshold) {
        this.dampingRatio = dampingRatio;
        this.stiffness = stiffness;
        this.visibilityThreshold = visibilityThreshold;
    }
}

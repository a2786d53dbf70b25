/*
 * Stand-in for the UI toolkit's FloatSpringSpec: a spring with its damping ratio and stiffness.
 */
package unnamed;

public final class SpringFloatSpec implements FloatAnimSpec, AnimSpec {
    public final float dampingRatio;
    public final float stiffness;

    public SpringFloatSpec(float dampingRatio, float stiffness) {
        this.dampingRatio = dampingRatio;
        this.stiffness = stiffness;
    }
}

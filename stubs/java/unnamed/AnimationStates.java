/*
 * Stand-in for the UI toolkit's AnimationState of a float: its value and velocity.
 */
package unnamed;

public final class AnimationStates {
    public float value;
    public float velocity;

    private AnimationStates(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }

    /** A state at value with velocity; the mask marks the arguments left at their defaults. */
    public static AnimationStates create(float value, float velocity, int defaultsMask) {
        return new AnimationStates(value, velocity);
    }
}

/*
 * Stand-in for the animation library's AnimationState of a float: its value and
 * velocity.
 */
package unnamed;

public final class FloatAnimationState {
    public float value;
    public float velocity;

    public FloatAnimationState(float value) {
        this.value = value;
    }
}

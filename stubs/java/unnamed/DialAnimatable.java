/*
 * Stand-in for the animation library's Animatable of a float: its value and the target it last
 * moved to.
 */
package unnamed;

public final class DialAnimatable {
    public float value;
    public float targetValue;

    public DialAnimatable(float value) {
        this.value = value;
        this.targetValue = value;
    }

    /** snapTo: the value becomes v at once. */
    public Object snapTo(float v) {
        value = v;
        targetValue = v;
        return kotlin.Unit.INSTANCE;
    }
}

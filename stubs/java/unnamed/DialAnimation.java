/*
 * Stand-in for Animatable.animateTo of the dial hand. Without a frame clock
 * here, the animation ends at once: the value reaches the target.
 */
package unnamed;

public final class DialAnimation {
    private DialAnimation() {
    }

    public static Object animateTo(DialAnimatable animatable, float target, AnimationSpecBase spec) {
        animatable.targetValue = target;
        animatable.value = target;
        return kotlin.Unit.INSTANCE;
    }
}

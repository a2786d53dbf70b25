/*
 * Stand-in (obfuscated name) for Animatable.animateTo of the dial hand. Without a frame clock
 * here, the animation ends at once: the value reaches the target.
 */
package unnamed;

public final class aa {
    private aa() {
    }

    public static Object a(DialAnimatable animatable, float target, ib spec) {
        animatable.targetValue = target;
        animatable.value = target;
        return kotlin.Unit.INSTANCE;
    }
}

/*
 * Stand-in for the UI toolkit's animateTo: moves the state to the target. With no frame clock here
 * the move completes at once: the state and scope take the target, the velocity comes to rest and
 * the block hears the final value.
 */
package unnamed;

public final class Animations {
    private Animations() {
    }

    public static Object animateTo(AnimationScope scope, float target, AnimationStates state, AnimSpec spec,
            ValueCallback onValue, AnimationContinuation continuation) {
        scope.running = true;
        state.value = target;
        state.velocity = 0f;
        scope.value = target;
        if (onValue != null) {
            onValue.onValue(target);
        }
        scope.running = false;
        return kotlin.Unit.INSTANCE;
    }
}

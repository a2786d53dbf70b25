/*
 * Stand-in for the animation library's AnimationState.animateTo$default (mask bit
 * 8: no per-frame block). Without a frame clock here, the animation ends at once: the state reaches
 * the target at rest, and the block sees that one frame.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class FloatAnimationStates {
    private FloatAnimationStates() {
    }

    public static Object animateTo(FloatAnimationState state, float target, AnimationSpecBase spec, boolean sequentialAnimation, Function1<? super FloatAnimationState, ?> block,
            int mask) {
        state.value = target;
        state.velocity = 0.0f;
        if ((mask & 8) == 0 && block != null) {
            block.invoke(state);
        }
        return kotlin.Unit.INSTANCE;
    }
}

/*
 * Stand-in (obfuscated name) for the animation library's AnimationState.animateTo$default (mask bit
 * 8: no per-frame block). Without a frame clock here, the animation ends at once: the state reaches
 * the target at rest, and the block sees that one frame.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class mi0 {
    private mi0() {
    }

    public static Object k(jb state, float target, ib spec, boolean sequentialAnimation, Function1<? super jb, ?> block,
            int mask) {
        state.value = target;
        state.velocity = 0.0f;
        if ((mask & 8) == 0 && block != null) {
            block.invoke(state);
        }
        return kotlin.Unit.INSTANCE;
    }
}

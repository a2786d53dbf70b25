/*
 * Stand-in (obfuscated name) for merged library statics: G is the animation library's
 * spring$default (the mask bits 1, 2 and 4 take the default damping ratio, stiffness and visibility
 * threshold), h cancels a handle's work with an optional cause.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;

public final class gp0 {
    private gp0() {
    }

    /** Cancels the handle's work; a null cause cancels without one. */
    public static Object h(Job handle, CancellationException cause) {
        handle.cancel(cause);
        return kotlin.Unit.INSTANCE;
    }

    /** A spring spec; arguments whose mask bit is set take their defaults. */
    public static px1 G(float dampingRatio, float stiffness, float visibilityThreshold, int mask) {
        return new px1(
                (mask & 1) != 0 ? px1.DAMPING_RATIO_NO_BOUNCY : dampingRatio,
                (mask & 2) != 0 ? px1.STIFFNESS_MEDIUM : stiffness,
                (mask & 4) != 0 ? px1.DEFAULT_VISIBILITY_THRESHOLD : visibilityThreshold);
    }
}

/*
 * Stand-in for merged library statics: spring is the animation library's
 * spring$default (the mask bits 1, 2 and 4 take the default damping ratio, stiffness and visibility
 * threshold), cancel cancels a handle's work with an optional cause.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;

public final class LibraryStatics {
    private LibraryStatics() {
    }

    /** Cancels the handle's work; a null cause cancels without one. */
    public static Object cancel(Job handle, CancellationException cause) {
        handle.cancel(cause);
        return kotlin.Unit.INSTANCE;
    }

    /** A spring spec; arguments whose mask bit is set take their defaults. */
    public static SpringAnimationSpec spring(float dampingRatio, float stiffness, float visibilityThreshold, int mask) {
        return new SpringAnimationSpec(
                (mask & 1) != 0 ? SpringAnimationSpec.DAMPING_RATIO_NO_BOUNCY : dampingRatio,
                (mask & 2) != 0 ? SpringAnimationSpec.STIFFNESS_MEDIUM : stiffness,
                (mask & 4) != 0 ? SpringAnimationSpec.DEFAULT_VISIBILITY_THRESHOLD : visibilityThreshold);
    }
}

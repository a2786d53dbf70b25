/*
 * Stand-in for the UI toolkit's fling/settle behaviour: animates a float from a start value with a
 * velocity, reporting each value to the callback.
 */
package unnamed;

public interface FloatAnimator {
    Object animateFloat(AnimationScope scope, float targetValue, float initialVelocity, ValueCallback onValue,
            AnimationContinuation continuation);
}

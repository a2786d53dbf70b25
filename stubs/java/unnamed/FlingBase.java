/*
 * Stand-in for the UI toolkit's mouse-wheel scrolling logic base: how far a scroll by a delta
 * actually moves in a fling scope.
 */
package unnamed;

public abstract class FlingBase {
    public abstract float distanceForVelocity(FlingScope scope, float delta);
}

/*
 * Stand-in for the UI toolkit's FlingBehavior: performs a fling from a velocity in a scroll scope
 * and gives back the velocity left over (a Float).
 */
package unnamed;

public interface FlingPerformer {
    Object performFling(FlingScrollScope scope, float initialVelocity);
}

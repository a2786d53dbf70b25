/*
 * Stand-in for the UI toolkit's ScrollingLogic: the fling behaviour, the
 * orientation, and whether the direction is reversed.
 */
package unnamed;

public final class ScrollingLogic {
    public final FlingPerformer flingBehavior;
    public final ScrollAxis orientation;
    public final boolean reverseDirection;

    public ScrollingLogic(FlingPerformer flingBehavior, ScrollAxis orientation, boolean reverseDirection) {
        this.flingBehavior = flingBehavior;
        this.orientation = orientation;
        this.reverseDirection = reverseDirection;
    }

    /** Negates the value when the direction is reversed. */
    public float reverseIfNeeded(float value) {
        return reverseDirection ? -value : value;
    }
}

/*
 * Stand-in (obfuscated name) for the UI toolkit's ScrollingLogic: the fling behaviour, the
 * orientation, and whether the direction is reversed.
 */
package unnamed;

public final class kq1 {
    public final FlingPerformer c;
    public final ra1 d;
    public final boolean reverseDirection;

    public kq1(FlingPerformer flingBehavior, ra1 orientation, boolean reverseDirection) {
        this.c = flingBehavior;
        this.d = orientation;
        this.reverseDirection = reverseDirection;
    }

    /** reverseIfNeeded. */
    public float e(float value) {
        return reverseDirection ? -value : value;
    }
}

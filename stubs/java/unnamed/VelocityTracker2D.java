/*
 * Stand-in for the UI toolkit's VelocityTracker: one tracker per axis.
 */
package unnamed;

public final class VelocityTracker2D {
    public final VelocityTracker1D xTracker = new VelocityTracker1D();
    public final VelocityTracker1D yTracker = new VelocityTracker1D();
}

/*
 * Stand-in for the Material time picker's analog dial state: the clock it sets,
 * the snapped hour and minute angles, the animatable angle of the hand, and the mutex that one
 * hand animation at a time holds.
 */
package unnamed;

public final class DialState {
    public final TimeClock clock;
    /** The hour hand's snapped angle. */
    public float hourAngle;
    /** The minute hand's snapped angle. */
    public float minuteAngle;
    /** The hand's current angle. */
    public final DialAnimatable hand;
    /** Held by the animation that moves the hand. */
    public final PriorityMutex mutex = new PriorityMutex();

    public DialState(TimeClock clock, float angle) {
        this.clock = clock;
        this.hand = new DialAnimatable(angle);
    }

    /** Sets which part is being picked (0 hour, 1 minute). */
    public void setSelection(int selection) {
        clock.selection = selection;
    }

    /** The end value for animating to angle: the same direction, by the shorter way round. */
    public float shortestTarget(float angle) {
        double diff = hand.value - angle;
        while (diff > Math.PI) {
            diff -= 2 * Math.PI;
        }
        while (diff <= -Math.PI) {
            diff += 2 * Math.PI;
        }
        return (float) (hand.value - diff);
    }
}

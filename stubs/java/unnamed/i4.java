/*
 * Stand-in (obfuscated name) for the Material time picker's analog dial state: the clock it sets,
 * the snapped hour and minute angles, the animatable angle of the hand, and the mutex that one
 * hand animation at a time holds.
 */
package unnamed;

public final class i4 {
    public final TimeClock a;
    /** The hour hand's snapped angle. */
    public float d;
    /** The minute hand's snapped angle. */
    public float e;
    /** The hand's current angle. */
    public final DialAnimatable f;
    /** Held by the animation that moves the hand. */
    public final PriorityMutex g = new PriorityMutex();

    public i4(TimeClock clock, float angle) {
        this.a = clock;
        this.f = new DialAnimatable(angle);
    }

    /** Sets which part is being picked (0 hour, 1 minute). */
    public void g(int selection) {
        a.selection = selection;
    }

    /** The end value for animating to angle: the same direction, by the shorter way round. */
    public float h(float angle) {
        double diff = f.value - angle;
        while (diff > Math.PI) {
            diff -= 2 * Math.PI;
        }
        while (diff <= -Math.PI) {
            diff += 2 * Math.PI;
        }
        return (float) (f.value - diff);
    }
}

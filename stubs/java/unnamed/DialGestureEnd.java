/*
 * Stand-in for the Material time picker's gesture-end handler: the dial state it
 * settles, the animation spec, and whether the picker moves on to the minutes first.
 */
package unnamed;

public final class DialGestureEnd {
    public final DialState dial;
    public final AnimationSpecBase spec;
    public final boolean switchToMinute;

    public DialGestureEnd(DialState dial, AnimationSpecBase spec, boolean switchToMinute) {
        this.dial = dial;
        this.spec = spec;
        this.switchToMinute = switchToMinute;
    }
}

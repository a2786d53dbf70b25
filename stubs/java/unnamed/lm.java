/*
 * Stand-in (obfuscated name) for the Material time picker's gesture-end handler: the dial state it
 * settles, the animation spec, and whether the picker moves on to the minutes first.
 */
package unnamed;

public final class lm {
    public final i4 u;
    public final ib x;
    public final boolean v;

    public lm(i4 dial, ib spec, boolean switchToMinute) {
        this.u = dial;
        this.x = spec;
        this.v = switchToMinute;
    }
}

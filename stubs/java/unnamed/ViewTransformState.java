/*
 * Stand-in for a gesture transform state: enabled and active flags, four flag values, origin, scale, samples, offset and time.
 */
package unnamed;

public class ViewTransformState {
    /** Four values held together (Kotlin's Quadruple-like holder of flag states). */
    public static final class Flags {
        public Object first = new MutableValue(false);
        public Object second = new MutableValue(false);
        public Object third = new MutableValue(false);
        public Object fourth = new MutableValue(false);
    }

    public final MutableValue enabled = new MutableValue(false);
    public final Flags flags = new Flags();
    public boolean active;
    public long origin = TransformDefaults.ORIGIN;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public SampleBuffer buffer;
    public long offset = Offsets.INITIAL;
    public long timestamp;

    public void setActive(boolean active) {
        this.active = active;
    }
}

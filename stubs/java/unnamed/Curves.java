/*
 * Stand-in for the animation library's two conversion lambdas of a transform origin: start turns
 * the origin (two pivot fractions packed in a long, x in the high half) into its two-value
 * animation vector, end turns such a vector back into the packed origin.
 */
package unnamed;

public final class Curves implements ResultCallback<Object, Object> {
    public static final Curves start = new Curves(true);
    public static final Curves end = new Curves(false);

    private final boolean toVector;

    private Curves(boolean toVector) {
        this.toVector = toVector;
    }

    @Override
    public Object invoke(Object value) {
        if (toVector) {
            long packed = (Long) value;
            return new float[]{Float.intBitsToFloat((int) (packed >>> 32)), Float.intBitsToFloat((int) packed)};
        }
        float[] vector = (float[]) value;
        return ((long) Float.floatToRawIntBits(vector[0]) << 32) | (Float.floatToRawIntBits(vector[1]) & 0xFFFFFFFFL);
    }
}

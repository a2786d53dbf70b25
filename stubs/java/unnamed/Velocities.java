/*
 * Stand-in for the UI toolkit's Velocity: two floats packed into a long, x in the high 32 bits and
 * y in the low 32 bits.
 */
package unnamed;

public final class Velocities {
    private Velocities() {
    }

    public static float xOf(long packed) {
        return Float.intBitsToFloat((int) (packed >> 32));
    }

    public static float yOf(long packed) {
        return Float.intBitsToFloat((int) (packed & 0xffffffffL));
    }

    public static String format(long packed) {
        return "(" + xOf(packed) + ", " + yOf(packed) + ") px/sec";
    }
}

/*
 * Stand-in for kotlin.time.Duration's value equality on raw durations.
 */
package unnamed;

public final class TimeUtils {
    private TimeUtils() {}

    public static boolean equal(long a, long b) {
        return a == b;
    }
}

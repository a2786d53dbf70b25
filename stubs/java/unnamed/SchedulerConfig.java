/*
 * Stand-in for kotlinx.coroutines' scheduler settings (SchedulerKt): the most worker threads the
 * shared scheduler may run, from the system property kotlinx.coroutines.scheduler.max.pool.size
 * (1..2097150, default 2097150).
 */
package unnamed;

public final class SchedulerConfig {
    private static final int MAX_SUPPORTED_POOL_SIZE = (1 << 21) - 2;

    public static final int maxPoolSize = readMaxPoolSize();

    private SchedulerConfig() {
    }

    private static int readMaxPoolSize() {
        String text = System.getProperty("kotlinx.coroutines.scheduler.max.pool.size");
        if (text == null) return MAX_SUPPORTED_POOL_SIZE;
        int value;
        try {
            // Trims the text and parses it as an int, unlike kotlinx.coroutines, which parses it
            // untrimmed as a long, so values beyond the int range are rejected as unrecognized
            // here rather than as out of range.
            value = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property 'kotlinx.coroutines.scheduler.max.pool.size' has unrecognized value '" + text + "'");
        }
        if (value < 1 || value > MAX_SUPPORTED_POOL_SIZE) {
            throw new IllegalStateException("System property 'kotlinx.coroutines.scheduler.max.pool.size' should be in range 1.."
                    + MAX_SUPPORTED_POOL_SIZE + ", but is '" + value + "'");
        }
        return value;
    }
}

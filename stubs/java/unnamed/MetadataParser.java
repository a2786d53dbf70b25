/*
 * Stand-in for kotlinx.coroutines' LimitedDispatcherKt: the check on a requested parallelism.
 */
package unnamed;

public final class MetadataParser {
    private MetadataParser() {
    }

    public static void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }
}

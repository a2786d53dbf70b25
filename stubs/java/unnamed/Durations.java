/*
 * Stand-in for kotlin.time.Duration's companion as R8 reads it: a class-init marker.
 */
package unnamed;

public final class Durations {
    public static int marker;

    private Durations() {}
}

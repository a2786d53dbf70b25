/*
 * Throwing helpers for failed requirements and states that can't be reached (Kotlin's
 * require/check/error). Each one throws.
 */
package unnamed;

public final class IllegalRangeThrower {
    private IllegalRangeThrower() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void raise() {
        throw new IllegalStateException();
    }

    public static void reject(String message) {
        throw new IllegalStateException(message);
    }

    public static void unreachable() {
        throw new IllegalStateException("unreachable");
    }
}

/*
 * Stand-in for Kotlin's check / require failures.
 */
package unnamed;

public final class Check {
    private Check() {
    }

    /** check(false) { message }. */
    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    /** require(false) { message }. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}

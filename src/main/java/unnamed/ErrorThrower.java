/*
 * Throwing helpers of request parsing: invalidArgument refuses a request with a TypeError
 * (IdentityRequestException), requirementFailed is a failed require (IllegalArgumentException).
 * Each one throws.
 */
package unnamed;

public final class ErrorThrower {
    private ErrorThrower() {
    }

    public static void invalidArgument(String message) {
        ErrorThrower.<RuntimeException>sneakyThrow(new IdentityRequestException(message, "TypeError"));
    }

    public static void requirementFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void indexOutOfBounds(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static void noSuchElement() {
        throw new java.util.NoSuchElementException();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Stand-in for kotlin.Result's helpers over a boxed result value.
 */
package unnamed;

public final class ResultValues {
    private ResultValues() {}

    /** The exception of a failed result, or null for a success value. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof ResultFailure ? ((ResultFailure) result).exception : null;
    }
}

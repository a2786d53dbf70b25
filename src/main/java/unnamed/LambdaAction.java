/*
 * A function of no arguments under the name some callers use; it is a Callback, so it goes where
 * a Callback is taken (Kotlin's Function0).
 */
package unnamed;

public interface LambdaAction<R> extends Callback<R> {
}

/*
 * A function of no arguments, the shape of Kotlin's Function0.
 */
package unnamed;

public interface Callback<R> extends FunctionValue {
    R invoke();
}

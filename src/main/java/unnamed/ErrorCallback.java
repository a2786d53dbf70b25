/*
 * A function of two arguments, the shape of Kotlin's Function2.
 */
package unnamed;

public interface ErrorCallback<A, B, R> extends FunctionValue {
    R invoke(A a, B b);
}

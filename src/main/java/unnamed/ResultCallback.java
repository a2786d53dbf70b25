/*
 * A function of one argument, the shape of Kotlin's Function1.
 */
package unnamed;

public interface ResultCallback<P, R> extends FunctionValue {
    R invoke(P p);
}

/*
 * Stand-in for Kotlin's Lambda base class: a function object of a given arity.
 */
package unnamed;

public abstract class FunctionBase {
    public final int arity;

    public FunctionBase(int arity) {
        this.arity = arity;
    }

    @Override
    public String toString() {
        return "Function" + arity;
    }
}

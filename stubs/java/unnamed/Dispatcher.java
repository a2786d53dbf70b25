/*
 * Stand-in for the dispatcher a listener is registered on (here only a type).
 */
package unnamed;

public interface Dispatcher {
    /** Applies this dispatcher to the target. */
    void apply(DispatchTarget target);
}

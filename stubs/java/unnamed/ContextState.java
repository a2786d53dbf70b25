/*
 * Stand-in for kotlinx.coroutines' ThreadState: the thread-context elements of a context and the
 * values they saved, filled in order up to size.
 */
package unnamed;

public final class ContextState {
    public final ExecutionContext owner;
    public final Object[] values;
    public final ThreadBoundElement[] elements;
    public int size;

    public ContextState(ExecutionContext owner, int count) {
        this.owner = owner;
        this.values = new Object[count];
        this.elements = new ThreadBoundElement[count];
    }
}

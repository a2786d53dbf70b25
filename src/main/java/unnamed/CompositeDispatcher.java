/*
 * Applies each child to the same target in array order. An empty array does nothing, and a child
 * that throws stops the children after it.
 */
package unnamed;

/** A [Dispatcher] that forwards to each child in order. */
public final class CompositeDispatcher implements Dispatcher {
	public final Dispatcher[] children;

	public CompositeDispatcher(Dispatcher[] children) {
		this.children = children;
	}

	@Override
	public final void apply(DispatchTarget target) {
		for (Dispatcher child : children) {
			child.apply(target);
		}
	}
}

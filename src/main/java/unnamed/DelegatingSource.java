/*
 * Stores a WrappedSource as a SourceMarker and adds no behavior of its own.
 */
package unnamed;

/** Holds a [WrappedSource]. */
public final class DelegatingSource implements SourceMarker {

	public final WrappedSource source;

	public DelegatingSource(WrappedSource source) {
		this.source = source;
	}
}

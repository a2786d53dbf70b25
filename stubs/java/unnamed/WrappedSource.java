/*
 * Stand-in for the source that a DelegatingSource wraps (here only a type).
 */
package unnamed;

public interface WrappedSource {
}

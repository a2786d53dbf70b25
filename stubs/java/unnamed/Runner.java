/*
 * Stand-in for the UI toolkit's lazy-layout measure policy: measures the block under constraints.
 */
package unnamed;

public interface Runner {
    Object measure(LazyBlock block, long constraints);
}

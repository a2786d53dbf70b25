/*
 * Stand-in for the UI toolkit's value holder of a composition local: gives the value in a scope.
 */
package unnamed;

public interface ValueProvider {
    Object provide(Scope scope);
}

/*
 * Stand-in for the UI toolkit runtime's DerivedStateObserver entry (here only a type).
 */
package unnamed;

public interface StateEntry {
}

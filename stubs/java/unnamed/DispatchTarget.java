/*
 * Stand-in for the object a Dispatcher applies itself to (here only a type).
 */
package unnamed;

public interface DispatchTarget {
}

/*
 * Stand-in for the dispatcher a listener is registered on (here only a type).
 */
package unnamed;

public interface Dispatcher {
}

/*
 * Stand-in for an element of kotlinx.coroutines' CoroutineContext (here only a type).
 */
package unnamed;

public interface ContextElement {
}

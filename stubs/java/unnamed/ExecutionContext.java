/*
 * Stand-in for kotlinx.coroutines' CoroutineContext as thread-context code holds it (here only a type).
 */
package unnamed;

public interface ExecutionContext {
}

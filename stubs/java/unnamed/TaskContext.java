/*
 * Stand-in for kotlinx.coroutines' CoroutineContext as a dispatcher receives it (here only a type).
 */
package unnamed;

public interface TaskContext {
}

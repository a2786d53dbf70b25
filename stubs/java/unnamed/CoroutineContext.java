/*
 * Stand-in for the coroutine context Delay.invokeOnTimeout receives (here only a type).
 */
package unnamed;

public interface CoroutineContext {
}

/*
 * Stand-in for kotlinx.coroutines' CancellableContinuation as Delay names it (here only a type).
 */
package unnamed;

public interface CancellableContinuation {
}

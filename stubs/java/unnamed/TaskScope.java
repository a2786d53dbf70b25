/*
 * Stand-in for kotlinx.coroutines' CoroutineScope as the semantics action uses it: runs a block
 * in the scope.
 */
package unnamed;

public interface TaskScope {
    void launch(Runnable block);
}

/*
 * Stand-in for kotlinx.coroutines' CoroutineDispatcher: runs a block in a context.
 */
package unnamed;

public abstract class TaskDispatcher implements TaskContext {
    public abstract void dispatch(TaskContext context, Runnable block);
}
